/*
 * Recursive-descent parser that reads one statement per instance from a Tokenstream: either a
 * SELECT query or a CREATE STATIC/STREAM source definition. parse dispatches on the first token.
 * The rule methods inspect ts.tok and consume what they match with ts.next(). field and field_name
 * stop on their last token instead, so their callers advance. SELECT clauses are collected into
 * string and Condition lists and handed to RATreeBuilder.buildTree. CREATE builds a SourceNode or
 * StaticSourceNode and registers it with RATreeBuilder.addSource.
 */
package raincoat.sql;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import raincoat.ratree.Node;
import raincoat.ratree.SourceNode;
import raincoat.ratree.StaticSourceNode;
import raincoat.ratree.WindowNode;

public class SqlParser 
{
	private Tokenstream ts;
	
	public SqlParser(Tokenstream ts){
		this.ts = ts;
	}
	
	/**
	 * Dispatches on the first token and consumes the keyword. Any other start raises a Parseerror
	 * naming the token found.
	 */
	public Node parse(){
		switch (ts.tok) {
			case Tokenstream.SELECT:
				ts.next();
				return select();
			case Tokenstream.CREATE:
				ts.next();
				return create();
			default:
				throw ts.parseerror("Expected select");
		}
	}
	
	
	
	
	/**
	 * Clauses must come in this order: projection list, FROM list, optional WHERE, then a required
	 * EVERY window. For complex1 in main this gives projections [l_orderkey, o_orderdate,
	 * sum:l_extendedprice, o_shippriority], sources [customer, orders, lineitem], five conditions
	 * and window (10, SECONDS, 60).
	 */
	private Node select(){
		List<String> projection_fields = select_expr();
		List<String> join_fields = from();
		List<Condition> conditions = where();
		WindowNode window = window();
		return RATreeBuilder.buildTree(projection_fields, join_fields, conditions, window);
	}
	
	/**
	 * Accepts only EVERY n SECONDS|TUPLES SIZE m. For example, EVERY 10 SECONDS SIZE 60 yields
	 * WindowNode(10, SECONDS, 60). Numbers arrive as NAME tokens because the scanner treats digits
	 * as word characters, so getInt parses sval. The size token is left current.
	 */
	private WindowNode window(){
		
		WindowNode.WindowType type;
		int interval;
		int windowSize;
		
		switch(ts.tok){
		case Tokenstream.EVERY:
			ts.next();
			interval = getInt(ts.sval);
			ts.next();
			switch(ts.tok){
			case Tokenstream.SECONDS:
				type = WindowNode.WindowType.SECONDS;
				break;
			case Tokenstream.TUPLES:
				type = WindowNode.WindowType.TUPLES;
				break;
			default:
				throw ts.parseerror("Expected SECONDS or TUPLES");
			}
			ts.next();
			switch(ts.tok){
			case Tokenstream.SIZE:
				ts.next();
				windowSize = getInt(ts.sval);
				
				return new WindowNode(interval, type, windowSize);
			default:
				throw ts.parseerror("Expected WINDOW");
			}
			
			
		default:
			throw ts.parseerror("Expected EVERY");
			
		}
	}
	
	/**
	 * Turns a NumberFormatException into a Parseerror, so a malformed number such as 10s reports
	 * the offending token like other syntax errors.
	 */
	private int getInt(String val){
		try{
			return Integer.parseInt(val);
		}
		catch(NumberFormatException e){
			throw ts.parseerror("Expected integer value");
		}
	}
	
	
	/**
	 * With no WHERE the list is empty and the current token is left for window().
	 */
	private List<Condition> where(){
		
		List<Condition> conditions = new ArrayList<Condition>();
		
		
		switch(ts.tok){
			case Tokenstream.WHERE:
				ts.next();
				conditions.add(condition());
				optional_conditions(conditions);
				return conditions;
			
			default:
				return conditions;
		
		}
	}
	
	/**
	 * A condition is left operand, operator, right operand, and only the left side may be an
	 * aggregator. A DATE keyword is skipped, so date '1995-03-15' reads as the quoted field alone.
	 * field() stops on its last token, hence the ts.next() after each call.
	 */
	private Condition condition(){
		
		FieldValue fieldA, fieldB;
		Condition.Operator operator;
		
		switch(ts.tok){
		case Tokenstream.DATE:
			ts.next();
			fieldA = field();
			ts.next();
			break;
		case Tokenstream.NAME:
			fieldA = field(); 
			ts.next();
			break;
		case Tokenstream.AGGREGATOR:
			fieldA = field(); 
			ts.next();
			break;
		default:
			throw ts.parseerror("Expected name attribute");
		}
		
		switch(ts.tok){
		case Tokenstream.OPERATOR:
			operator = Condition.Operator.fromString(ts.sval);
			ts.next();
			break;
		default:
			throw ts.parseerror("Expected operator");
		}
		
		switch(ts.tok){
		case Tokenstream.DATE:
			ts.next();
			fieldB = field();
			ts.next();
			break;
		case Tokenstream.NAME:
			fieldB = field(); 
			ts.next();
			break;
		default:
			throw ts.parseerror("Expected name attribute");
		}
		
		return new Condition(fieldA, fieldB, operator);
	}
	
	
	/**
	 * Recurses once per AND/OR. The connective word itself is discarded, so the list holds
	 * conditions only. A NAME right after a condition is rejected as a missing connective, and any
	 * other token ends the list.
	 */
	private void optional_conditions(List<Condition> conditions){
		switch(ts.tok){

		case Tokenstream.OPERATION:
			ts.next();
			conditions.add(condition());
			optional_conditions(conditions);
			break;
		case Tokenstream.NAME:
			throw ts.parseerror("Expected operation");
			
		}
	}
	
	/**
	 * The scanner keeps quote characters inside words and splits on spaces, so a quoted value may
	 * span several tokens. The opening quote is stripped and tokens are joined with single spaces
	 * until one ends in a quote. For example, 'new york' arrives as 'new and york' and becomes new
	 * york. Values are lowercase because the scanner lowercases every word.
	 */
	private FieldValue field(){
		String value = "";
		
		if(ts.sval.charAt(0) == '"' || ts.sval.charAt(0) == '\''){
			
			ts.sval = ts.sval.substring(1);
			char lastChar = ts.sval.charAt(ts.sval.length() - 1);
			
			// collect tokens until the closing quote
			while(lastChar != '"' && lastChar != '\''){
				
				value += ts.sval + " ";
				ts.next();
				lastChar = ts.sval.charAt(ts.sval.length() - 1);
			}
			
			value += ts.sval.substring(0, ts.sval.length() - 1);
			
			return FieldValue.fromString(value);
		}
		
		
		else if(ts.tok == Tokenstream.AGGREGATOR){
			// An aggregator and its argument become one name:arg string; sum(l_extendedprice)
			// gives sum:l_extendedprice because parentheses are whitespace to the scanner. The
			// argument token is left current.
			String val1 = ts.sval;
			ts.next();
			val1 += ":" + ts.sval;
			return FieldValue.fromAggregator(val1);
		}
		
		// Unquoted names and values go to FieldValue.fromConstant as they are.
		return FieldValue.fromConstant(ts.sval);
	}
	
	/**
	 * Builds a comma-joined string and splits it, so a, sum(b), c becomes [a, sum:b, c]. Commas
	 * never reach the parser because the scanner treats them as whitespace. At least one attribute
	 * is required, and CREATE reuses this for its field list.
	 */
	private List<String> select_expr(){
		List<String> list = new ArrayList<String>();
		String projections = "";
		projections += attribute();
		projections = optional_attributes(projections);
		Collections.addAll(list, projections.split(","));
		return list;
	}
	
	private String attribute(){
		switch(ts.tok){
		
			case Tokenstream.NAME:
				String val = ts.sval;
				ts.next();
				return val;
			
			case Tokenstream.AGGREGATOR:
				String val1 = ts.sval;
				ts.next();
				val1 += ":" + ts.sval;
				ts.next();
				return val1;
			default:
				throw ts.parseerror("Expected name attribute or aggregator");
		}
	}
	/**
	 * Keeps appending NAME or aggregator items and stops at the first other token, such as FROM,
	 * WHERE or TYPE, which stays current.
	 */
	private String optional_attributes(String attributes){
		switch(ts.tok){
		case Tokenstream.AGGREGATOR:
			String val1 = ts.sval;
			ts.next();
			val1 += ":" + ts.sval;
			ts.next();
			attributes = attributes + "," + val1;
			return optional_attributes(attributes);
		case Tokenstream.NAME:
			attributes = attributes + "," + ts.sval;
			ts.next();
			return optional_attributes(attributes);
			
		default:
			return attributes;
		}
	}
	
	/**
	 * Source names reuse the attribute rules, so FROM customer, orders gives [customer, orders].
	 * FROM itself is required.
	 */
	private List<String> from(){
		ArrayList<String> list = new ArrayList<String>();
		
		switch(ts.tok){
			case Tokenstream.FROM:
				ts.next();
				String attributes = attribute();
				attributes = optional_attributes(attributes);
				Collections.addAll(list, attributes.split(","));
				
				return list;
			default:
				throw ts.parseerror("Expected FROM");
		}
	}
	

/*
* Create parsing	
*/
	
	private Node create(){
		// Grammar: CREATE STATIC|STREAM name WITH FIELDS list TYPE word [OPTIONS k=v ...]. Only
		// STATIC sets isStatic, which later selects StaticSourceNode.
		boolean isStatic = false;
		List<String> fields;
		String name;
		String type;
		HashMap<String, String> options = new HashMap<String, String>();
		switch(ts.tok){
		case Tokenstream.STATIC:
			ts.next();
			isStatic = true;
			// field_name leaves the name current, so the next() below moves on to WITH.
			name = field_name();
			ts.next();
			break;
		case Tokenstream.STREAM:
			ts.next();
			name = field_name();
			ts.next();
			break;
		default:
			throw ts.parseerror("expected STREAM");
		}
		switch(ts.tok){
			case Tokenstream.WITH:
				ts.next();
				break;
			default:
				throw ts.parseerror("Expected WITH");
		}
		
		switch(ts.tok){
		case Tokenstream.FIELDS:
			ts.next();
			fields = select_expr();
			break;
		default:
			throw ts.parseerror("Expected FIELDS");
		}
		
		switch(ts.tok){
		case Tokenstream.TYPE:
			ts.next();
			type = ts.sval;
			ts.next();
			break;
		default:
			throw ts.parseerror("expected TYPE");
		}
		
		switch(ts.tok){
		
		case Tokenstream.OPTIONS:
			ts.next();
			options = options();
			break;
		default:
			//declare empty map
			options = new HashMap<String, String>();
			break;
		}
		
		
		System.out.println(options.keySet());
		System.out.println(options.values());
		SourceNode stream;
		if(isStatic){
			stream = new StaticSourceNode(fields,name, type, options);
		}
		else{
			stream = new SourceNode(fields,name, type, options);
		}
		
		// The source is registered with RATreeBuilder before it is returned. main parses every
		// CREATE before the SELECT that names those sources.
		RATreeBuilder.addSource(stream);
		return stream;
		
		
	}
	
	/**
	 * = is a word character in the scanner, so port=1000 is one token, which is split into key
	 * port and value 1000. At least one option must follow OPTIONS.
	 */
	private HashMap<String, String> options(){
		HashMap<String, String> opts = new HashMap<String, String>();
		String[] vals = ts.sval.split("=");
		opts.put(vals[0], vals[1]);
		ts.next();
		opts = optional_options(opts);
		return opts;
	}
	
	/**
	 * Reads further key=value tokens while they are NAME tokens. opts is filled in place, so the
	 * recursive call's return value need not be used. A repeated key keeps its last value.
	 */
	private HashMap<String, String> optional_options(HashMap<String, String> opts){
		switch(ts.tok){
		case Tokenstream.NAME:
			String[] vals = ts.sval.split("=");
			opts.put(vals[0], vals[1]);
			ts.next();
			optional_options(opts);
			break;
		}
		return opts;
		
	}
	
	/**
	 * Returns the NAME text without advancing past it.
	 */
	private String field_name(){
		switch(ts.tok){
		case Tokenstream.NAME:
			return ts.sval;
		default:
			throw ts.parseerror("Expected NAME attribute");
		}
	}
	
	
	/**
	 * Parses sample source definitions first and then a windowed join query over them. Keywords in
	 * any case work because the scanner lowercases words.
	 */
	public static void main (String[] args){
		
		String query = "CREATE static A WITH FIELDS a, b, c, d TYPE kafka OPTIONS ip=10.10.10.10, port=1000";
		
		//static sources
		String part = "CREATE STATIC part WITH FIELDS p_partkey, p_name, p_mfgr, p_brand, p_type, p_size, p_container, p_retailprice, p_comment TYPE static";
		String partsupp = "CREATE STATIC partsupp WITH FIELDS ps_partkey, ps_suppkey, ps_availqty, ps_supplycost, ps_comment TYPE static";
		String supplier = "CREATE STATIC supplier WITH FIELDS s_suppkey, s_name, s_address, s_nationkey, s_phone, s_acctbal, s_comment TYPE static";
		String nation = "CREATE STATIC nation WITH FIELDS n_nationkey, n_name, n_regionkey, n_comment TYPE static";
		String region = "CREATE STATIC region WITH FIELDS r_regionkey, r_name, r_comment TYPE static";
		String customer = "CREATE STATIC customer WITH FIELDS c_custkey, c_name, c_address, c_nationkey, c_phone, C_acctbal, c_mktsegment, c_comment TYPE static";
		
		
		
		String lineitem = "CREATE STREAM lineitem WITH FIELDS l_orderkey, l_partkey, l_suppkey, l_linenumber, l_quantity, l_extendedprice, l_discount, l_tax, l_returnflag, l_linestatus, l_shipdate, l_commitdate, l_receipdate, l_shipinstruct, l_shipmode, l_comment TYPE kafka";
		String orders = "CREATE STREAM orders WITH FIELDS o_orderkey, o_custkey, o_orderstatus, o_totalprice, o_orderdate, o_orderpriority, o_clerk, o_shippriority, o_comment TYPE kafka";
		String complex1 = "SELECT l_orderkey, o_orderdate, sum(l_extendedprice), o_shippriority " + 
				"FROM customer, orders, lineitem  " + 
				"WHERE c_mktsegment = 'BUILDING' " + 
				"AND c_custkey = o_custkey " + 
				"AND l_orderkey = o_orderkey " + 
				"AND o_orderdate < date '1995-03-15' " + 
				"AND l_shipdate > date '1995-03-15' " +
				"EVERY 10 SECONDS " + 
				"SIZE 60";
		
		new SqlParser(new SqlScan(orders)).parse();
		new SqlParser(new SqlScan(lineitem)).parse();
		new SqlParser(new SqlScan(customer)).parse();
		new SqlParser(new SqlScan(region)).parse();
		new SqlParser(new SqlScan(nation)).parse();
		new SqlParser(new SqlScan(supplier)).parse();
		new SqlParser(new SqlScan(partsupp)).parse();
		new SqlParser(new SqlScan(part)).parse();
		new SqlParser(new SqlScan(complex1)).parse();
		
		String query2 = "SELECT l_orderkey, o_orderdate, sum(l_extendedprice), o_shippriority " + 
				"FROM customer, order, lineitem  " + 
				"WHERE c_mktsegment = 'BUILDING'" + 
				" AND c_custkey = o_custkey" + 
				" AND l_orderkey = o_orderkey" + 
				" AND o_orderdate < date '1995-03-15'" + 
				" AND l_shipdate > date '1995-03-15'" + 
				" EVERY 10 SECONDS SIZE 60";
		new SqlParser(new SqlScan(query)).parse();
		
		
	}
	
}
