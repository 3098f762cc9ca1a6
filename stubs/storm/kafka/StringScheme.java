/*
 * Stand-in for the old storm-kafka StringScheme, which no reachable registry serves. Written from
 * its callers in raincoat.
 */
package storm.kafka;

import backtype.storm.spout.Scheme;
import backtype.storm.tuple.Fields;
import backtype.storm.tuple.Values;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * A message as one UTF-8 string, in the field "str".
 */
public class StringScheme implements Scheme {

    private static final long serialVersionUID = 1L;

    @Override
    public List<Object> deserialize(byte[] bytes) {
        return new Values(new String(bytes, StandardCharsets.UTF_8));
    }

    @Override
    public Fields getOutputFields() {
        return new Fields("str");
    }
}
