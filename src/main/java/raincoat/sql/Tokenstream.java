/*
 * Shared token interface between scanner and parser: the current token code in tok, its word text
 * in sval, and next() to advance. The codes are all -95 or lower, so they never equal a
 * StreamTokenizer TT_ value or a character code.
 */
package raincoat.sql;

public abstract class Tokenstream {
	
	static final int OPERATION = -95;
	static final int OPERATOR = -96;
	static final int DOUBLE = -97;
	static final int NAME = -98;
	static final int STRING = -99;
	static final int EOF = -100;
	static final int SELECT = -101;
	static final int WHERE = -102;
	static final int GROUP_BY = -103;
	static final int EVERY = -104;
	static final int SIZE = -107;
	static final int FROM = -105;
	static final int AGGREGATOR = -106;
	static final int CREATE = -110;
	static final int WITH = -111;
	static final int SECONDS = -112;
	static final int TUPLES = -113;
	static final int FIELDS = -114;
	static final int STREAM = -115;
	static final int TYPE = -116;
	static final int OPTIONS = -117;
	static final int DATE = -118;
	static final int STATIC = -119;
	
	public int tok;
	
	public double nval;
	
	public String sval;

	public abstract void next();
	
	/**
	 * Returns rather than throws, so callers write throw ts.parseerror(...). The message appends
	 * the current token text through toString.
	 */
	public IllegalArgumentException parseerror(String msg) {
		return new Parseerror(msg + " but found " + this);
	}
	
	class Parseerror extends IllegalArgumentException
	{
		private static final long serialVersionUID = -6760739295316639004L;
		
		public Parseerror(String s)
		{
			super(s);
		}
	}
}
