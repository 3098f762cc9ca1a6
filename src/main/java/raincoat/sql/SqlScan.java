/*
 * Tokenizer built on java.io.StreamTokenizer. It sets which characters form words, then maps each
 * lowercased word to a Tokenstream code, setting tok and sval for the parser. Keywords, comparison
 * operators, AND/OR and aggregator names get their own codes. Any other word, including numbers
 * and quoted text, is a NAME.
 */
package raincoat.sql;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;

public class SqlScan extends Tokenstream {
	
	private StreamTokenizer strtok;
	
	/**
	 * Reads the first token immediately, so a parser can inspect tok without calling next().
	 */
	public SqlScan(String query){
		
		strtok = new StreamTokenizer(new StringReader(query));
		
		setup();
		
		next();
	}
	
	/**
	 * resetSyntax clears the default table, so only the listed characters build words. <, = and >
	 * are word characters, so operators need surrounding spaces: a<b is one NAME. Parentheses and
	 * commas count as whitespace. Any other character reaches the default branch of next() and
	 * raises a Tokenerror.
	 */
	private void setup(){
		this.strtok.resetSyntax();
		this.strtok.wordChars('a', 'z');
		this.strtok.wordChars('A', 'Z');
		this.strtok.wordChars('0', '9');
		this.strtok.wordChars('<', '>');
		this.strtok.wordChars('!', '!');
		this.strtok.wordChars('\'', '\'');
		this.strtok.wordChars('"', '"');
		this.strtok.wordChars('*', '*');
		this.strtok.wordChars('.', '.');
		this.strtok.wordChars('-', '-');
		this.strtok.wordChars('_', '_');
		
		this.strtok.whitespaceChars('(', ')');
		this.strtok.whitespaceChars(' ', ' ');
		this.strtok.whitespaceChars(',', ',');
		this.strtok.whitespaceChars('\t', '\t');
		this.strtok.whitespaceChars('\n', '\n');
		this.strtok.whitespaceChars('\r', '\r');
		
	}
	
	public void next(){
		
		// After EOF further calls do nothing, so tok stays EOF.
		if(tok == EOF)
			return;
		
		try {
			tok = strtok.nextToken();
			switch(tok){
			case StreamTokenizer.TT_WORD:
				// Lowercasing makes keywords case-insensitive and also lowercases names and quoted
				// values.
				sval = strtok.sval.trim().toLowerCase();
				if(sval.equals("select")){
					tok = SELECT;
					break;
				}
				else if(sval.equals("from")){
					tok = FROM;
					break;
				}
				else if(sval.equals("where")){
					tok = WHERE;
					break;
				}else if(sval.equals("every")){
					tok = EVERY;
					break;
				} else if(sval.equals("create")){
					tok = CREATE;
					break;
				} else if(sval.equals("with")){
					tok = WITH;
					break;
				} else if(sval.equals("fields")){
					tok = FIELDS;
					break;
				} else if(sval.equals("stream")){
					tok = STREAM;
					break;
				} else if(sval.equals("static")){
					tok = STATIC;
					break;
				} else if(sval.equals("type")){
					tok = TYPE;
					break;
				} else if(sval.equals("options")){
					tok = OPTIONS;
					break;
				}else if(sval.equals("date")){
					tok = DATE;
					break;
				}else if(sval.equals(">") 
						|| sval.equals(">=")
						|| sval.equals("=")
						|| sval.equals("<=")
						|| sval.equals("!=")
						|| sval.equals("<")){
					tok = OPERATOR;
					break;
				}else if(sval.equals("and") || sval.equals("or")){
					tok = OPERATION;
					break;
				}else if(sval.equals("seconds")){
					tok = SECONDS;
					break;
				}else if(sval.equals("tuples")){
					tok = TUPLES;
					break;
				}else if(sval.equals("size")){
					tok = SIZE;
					break;
				}else if(sval.equals("sum") || sval.equals("average")  
						|| sval.equals("count")  || sval.equals("min")  
						|| sval.equals("max")){
					tok = AGGREGATOR;
					break;
				}else{
					tok = NAME;
					break;
				}
				
			case StreamTokenizer.TT_EOF:
				tok = EOF;
				break;
			default:
				if(strtok.ttype == '\'' || strtok.ttype == '"'){
					tok = NAME;
					break;
				}
				throw new Tokenerror("Illegal token " + this);
			}
		}
		catch(IOException e){
			throw new Tokenerror(e.getMessage());
		}
	}
	
	/**
	 * Error messages use this, so they show the text of the last word read, even at EOF.
	 */
	public String toString(){
		return sval;
	}
	
	class Tokenerror extends IllegalArgumentException
	{
		private static final long serialVersionUID = -3356424496048285471L;
		
		public Tokenerror (String s)
		{
			super(s);
		}
	}
	
	

}
