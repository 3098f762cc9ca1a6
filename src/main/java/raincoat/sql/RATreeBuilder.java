/*
 * Turns parsed query parts (projection fields, source names, conditions and a window) into a tree
 * of relational-algebra nodes. buildTree seeds the shared node list with the named registered
 * sources, then appends, in order, join nodes, select nodes, aggregator nodes, one project node
 * and finally the window. Each step finds its input by searching that list newest first for a node
 * holding the field, so every step builds on what earlier steps appended. Sources must be
 * registered through addSource before a query names them, and each buildTree call clears the
 * previous query's nodes.
 */
package raincoat.sql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

import raincoat.api.RATreeNode;
import raincoat.ratree.AggregatorNode;
import raincoat.ratree.JoinNode;
import raincoat.ratree.Node;
import raincoat.ratree.ProjectNode;
import raincoat.ratree.SelectNode;
import raincoat.ratree.SourceNode;
import raincoat.ratree.StaticJoinNode;
import raincoat.ratree.StaticSourceNode;
import raincoat.ratree.WindowNode;

/**
 * 
 * Builds the tree based on the tokens coming from the SQL parser
 * 
 * 
 */
public class RATreeBuilder {

	/**
	 * Shared static state: sources stay registered, while nodes holds the nodes of the query being
	 * built. Every built node is appended to it, and lookups search it newest first, so build order
	 * decides which node supplies a field.
	 */
	private static List<SourceNode> sources = new ArrayList<SourceNode>();
	private static List<Node> nodes = new ArrayList<Node>();

	/**
	 * Returns a copy, so adding to or removing from the result leaves the registry unchanged.
	 */
	public static List<SourceNode> getSources() {
		return new ArrayList<SourceNode>(sources);
	}

	/**
	 * adds sources for debugging purpose setups the schema for the three
	 * streams: stream a, b and c
	 * 
	 * 
	 */
	private static void createSources() {
		List<String> fields1 = new ArrayList<String>();
		fields1.add("a");
		SourceNode stream = new SourceNode(fields1, "streamA", "RedisStream",
				new HashMap<String, String>());
		sources.add(stream);
		List<String> fields2 = new ArrayList<String>();
		fields2.add("b");
		fields2.add("c");
		SourceNode stream2 = new SourceNode(fields2, "streamB", "RedisStream",
				new HashMap<String, String>());
		sources.add(stream2);
		List<String> fields3 = new ArrayList<String>();
		fields3.add("d");
		SourceNode stream3 = new SourceNode(fields3, "streamC", "RedisStream",
				new HashMap<String, String>());
		sources.add(stream3);
	}

	/**
	 * Returns the newest node that contains the field, or null if none does; except lets a join's
	 * second lookup skip the node already chosen for its first field.
	 */
	private static Node findPredecessor(String fieldName, Node except) {
		for (int i = (nodes.size() - 1); i >= 0; i--) {
			if (nodes.get(i).containsField(fieldName)) {
				if (except == null)
					return nodes.get(i);
				else if (nodes.get(i) != except)
					return nodes.get(i);
			}
		}
		return null;
	}

	/**
	 * Names match case-insensitively, the result follows registry order rather than from_sources
	 * order, and a name with no registered source is dropped without error.
	 */
	private static List<Node> getSources(List<String> from_sources) {
		ArrayList<Node> sourceList = new ArrayList<>();
		for (SourceNode source : sources) {
			for (String from : from_sources)
				if (source.getName().equalsIgnoreCase(from))
					sourceList.add(source);
		}
		return sourceList;
	}

	private static Node findPredecessor(String fieldName) {
		return findPredecessor(fieldName, null);
	}

	public static void addSource(SourceNode source) {
		sources.add(source);
	}

	/**
	 * Example: FROM streamA, streamB with a = b and c > 5 gives [streamA, streamB], then a join of
	 * both, then a select on c above the join if the join reports the fields it was built with.
	 * window must be non-null because it becomes the root.
	 */
	public static Node buildTree(List<String> projection_fields,
			List<String> from_sources, List<Condition> conditions,
			WindowNode window) {

		List<Node> querySources = getSources(from_sources);
		nodes.clear();
		nodes.addAll(querySources);
		buildJoinNodes(conditions);
		buildWhereNodes(conditions);
		projection_fields = replaceStar(projection_fields, querySources);
		buildAggregatorNodes(projection_fields);
		buildProjectNode(projection_fields);
		
		window.addChild(getLastNode());
		nodes.add(window);		
		printDebug(getLastNode());
		getLastNode().getSourceIdentifier();
		// Prints every registered source, not only the ones this query uses.
		for (Node source : sources) {
			System.out.println(source.getIdentifier());
		}
		return getLastNode();
	}

	/**
	 * Edits the caller's list in place: only the first "*" is removed, and each query source's
	 * output fields are appended, so a field held by two sources appears twice.
	 */
	private static List<String> replaceStar(List<String> projection_fields,
			List<Node> sources) {
		if (projection_fields.contains("*")) {
			projection_fields.remove("*");
			for (Node node : sources) {
				projection_fields.addAll(node.getOutputTuples());
			}
		} else
			return projection_fields;
		return projection_fields;

	}

	private static void buildProjectNode(List<String> projection_fields) {
		// A set, so fields that all resolve to the same node give the project node a single child.
		Set<Node> childs = new HashSet<Node>();
		for (String field : projection_fields) {
			Node child = findPredecessor(field);
			if (child == null)
				throw new IllegalArgumentException("No source or node has the field " + field);
			childs.add(child);
		}
		ProjectNode project = new ProjectNode(projection_fields);
		for (Node child : childs) {
			project.addChild(child);
		}
		nodes.add(project);
	}

	/**
	 * An aggregator such as "sum:a" that a WHERE condition already created is found here and
	 * reused rather than built twice.
	 */
	private static void buildAggregatorNodes(List<String> projection_fields) {
		for (String field : projection_fields) {
			if (isAggregator(field))
				if (findPredecessor(field) == null)
					nodes.add(createAggregator(field));
		}
	}

	private static void buildWhereNodes(List<Condition> conditions) {
		for (Condition condition : conditions) {
			if (condition.isJoin())
				continue;
			// Each non-join condition gets its own select node, so several conditions on one
			// stream stack, each on the newest node holding its field.
			List<Condition> c = new ArrayList<Condition>();
			c.add(condition);
			String field;
			// Uses field A when it names a tuple field, otherwise field B.
			if (condition.getFieldA().getType() == FieldValue.Type.TupleField) {
				field = condition.getFieldA().getValue().toString();
			} else {
				field = condition.getFieldB().getValue().toString();
			}
			Node pre = findPredecessor(field);
			if (isAggregator(field))
				if (pre == null) {
					pre = createAggregator(field);
					nodes.add(pre);
				}
			// A random suffix keeps the identifiers of select nodes distinct.
			String id = UUID.randomUUID().toString();
			Node sel = new SelectNode("select_" + id, pre.getOutputTuples(), c);
			sel.addChild(pre);
			nodes.add(sel);
		}
	}

	private static void buildJoinNodes(List<Condition> conditions) {
		List<Condition> joins = getJoins(conditions);
		for (Condition condition : joins) {
			Node a = findPredecessor(condition.getFieldA().getValue()
					.toString());
			Node b = findPredecessor(condition.getFieldB().getValue()
					.toString(), a);
			// The join's fields are a's output fields followed by b's.
			List<String> inFields = new ArrayList<String>();
			inFields.addAll(a.getOutputTuples());
			inFields.addAll(b.getOutputTuples());
			Node join;
			// When a field belongs to a static source, the join gets only one child: a if field
			// A's name is held by a static source, otherwise b.
			if (isStaticSource(condition.getFieldA().getValue().toString())) {
				join = new StaticJoinNode(condition.toString(), condition,
						inFields);
				join.addChild(a);
				System.err.println("static join"
						+ condition.getFieldA().getValue());
			} else if (isStaticSource(condition.getFieldB().getValue()
					.toString())) {
				join = new StaticJoinNode(condition.toString(), condition,
						inFields);
				join.addChild(b);
				System.err.println("static join"
						+ condition.getFieldB().getValue());
			} else {
				join = new JoinNode(condition.toString(), condition, inFields);
				join.addChild(a);
				join.addChild(b);
				System.err.println("stream join [" + join.getIdentifier() + "]");

			}
			nodes.add(join);

		}
	}

	/**
	 * True if any registered StaticSourceNode contains the field, whether or not the query names
	 * that source.
	 */
	private static boolean isStaticSource(String fieldName) {
		for (SourceNode source : sources) {
			if (source instanceof StaticSourceNode) {
				if (source.containsField(fieldName))
					return true;
			}
		}
		return false;
	}

	private static Node getLastNode() {
		return nodes.get(nodes.size() - 1);
	}

	/**
	 * For "sum:price", s[0] "sum" becomes AggregatorType.SUM through valueOf, which throws for an
	 * unknown name, and the trimmed "price" locates the input node.
	 */
	private static Node createAggregator(String fieldName) {
		String s[] = fieldName.split(":");
		Node pre = findPredecessor(s[1].trim());
		List<String> outputFields = new ArrayList<String>();
		outputFields.addAll(pre.getOutputTuples());
		// The full "sum:price" is added as an output field, so later lookups of that name find
		// this aggregator.
		outputFields.add(fieldName);
		Node aggregator = new AggregatorNode(outputFields,
				AggregatorNode.AggregatorType.valueOf(s[0].toUpperCase()),
				new FieldValue(s[1], false));
		aggregator.addChild(pre);
		return aggregator;
	}

	private static boolean isAggregator(String field) {
		// Any colon marks an aggregator, so "x:y:z" counts too.
		String s[] = field.split(":");
		if (s.length > 1)
			return true;
		return false;
	}

	private static List<Condition> getJoins(List<Condition> conditions) {
		List<Condition> result = new ArrayList<Condition>();
		for (Condition condition : conditions) {
			if (condition.isJoin()) {
				result.add(condition);
			}
		}
		return result;
	}

	public static void printDebug(RATreeNode root) {
		printDebug(root, 0);

	}

	private static void printDebug(RATreeNode root, int lvl) {
		// Each tree level adds two dashes of indent.
		System.out.println(StringUtils.repeat("-", lvl) + "("
				+ root.getIdentifier() + ")" + root + "source: " + root.getSourceIdentifier());
		for (RATreeNode child : root.getChildren()) {
			printDebug(child, lvl + 2);
		}
	}
}
