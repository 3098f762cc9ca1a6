/*
 * Reads a pipe-delimited TPC-H table line by line as a DataGenerator, from the tables directory
 * under TPCH_TABLES or "../". hasNext reads the next line into current, and next turns that line
 * into Values, with integer fields as Integers. hasNext must be called before each next, and
 * forceStartIndex skips lines by calling hasNext.
 */
package raincoat.testsuit.performance;

import backtype.storm.tuple.Values;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TPCHDataReader implements DataGenerator {
	
	

	public static void main(String[] args)
	{
		DataGenerator dg = new TPCHDataReader("part");
		dg.forceStartIndex(20);
		dg.hasNext();
		Values vals = dg.next();
		System.out.println(vals.get(0));
	}

	BufferedReader br;
	String current;
	public TPCHDataReader(String tableName)
	{
		try 
		{
			Map<String, String> env = System.getenv();
			String path = env.get("TPCH_TABLES");
			if(path == null)
				path = "../";
			FileReader p = new FileReader(path+"/tables/" + tableName+".tbl");
			br = new BufferedReader(p);
		}
		catch(FileNotFoundException e)
		{
			// A missing file ends here, not at the first read.
			throw new IllegalArgumentException(e);
		}
	}
	@Override
	public Values next() {
		List<Object> vals = new ArrayList<Object>();
		// The pipe is escaped because split takes a regex, and trailing empty fields are dropped,
		// so "1|abc|" gives [1, "abc"]; "12.5" stays a String, because NumberFormatException is an
		// IllegalArgumentException.
		for(String val: current.split("\\|"))
		{
			try
			{
				vals.add(Integer.valueOf(val));
			}
			catch(IllegalArgumentException ignore)
			{
				vals.add(val);
			}
		}
		Values values = new Values();
		values.addAll(vals);
		return values;
		
	}

	@Override
	public boolean hasNext() {
		try 
		{
			current = br.readLine();
			if(current != null ) 
				return true;
			// The file is closed at its end; a later read fails and returns false.
			br.close();
			return false;
		} 
		catch (IOException e) 
		{
			return false;
		}
	}

	@Override
	public void forceStartIndex(int i) 
	{
		while(i-- > 0) hasNext();
		
	}

}
