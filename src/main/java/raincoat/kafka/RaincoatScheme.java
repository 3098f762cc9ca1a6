/*
 * Turns a Kafka message into tuple values by splitting its UTF-8 text on the pipe character;
 * getOutputFields returns the names given to the constructor.
 */
package raincoat.kafka;

import backtype.storm.spout.Scheme;
import backtype.storm.tuple.Fields;
import backtype.storm.tuple.Values;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class RaincoatScheme implements Scheme {

    private Fields _out;

    public RaincoatScheme(Fields outFields) {
        _out = outFields;
    }

    @Override
    public List<Object> deserialize(byte[] bytes) {
        try {
            Values val = new Values();
            // A field that starts with a quote keeps its text between the first and last
            // characters as a String, and any other field is parsed as an int, so 'bob'|42 yields
            // [bob, 42].
            String[] inputs = new String(bytes, "UTF-8").split("\\|");
            for(String input : inputs){
                if(input.charAt(0) == '\"' || input.charAt(0) == '\'') {
                    val.add(input.substring(1, input.length() - 1));
                } else {
                    val.add(Integer.parseInt(input));
                }
            }
            return val;
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Fields getOutputFields() {
        return _out;
    }
}
