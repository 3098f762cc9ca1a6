/*
 * Base for seeded generators: it loads usernames and hashtags (one per line) and a paragraph
 * (first line only) from $HOME/data in the constructor, and lets subclasses draw random choices
 * and message snippets from them with the shared rand. Choices drawn from rand repeat for the same
 * seed and the same files.
 */
package raincoat.testsuit.performance;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * @brief Base for generators that use usernames, a paragraph and hashtags loaded from disk
 */
public abstract class LoadDataGenerator implements DataGenerator {

    /**
     * Package-private so subclasses in this package draw from the same seeded source.
     */
    Random rand;
    String paragraph;
    List<String> usernames;
    List<String> hashtags;


    /**
     * The fields are still null here, so each getter reads its file once and later calls return
     * the cached value.
     */
    public LoadDataGenerator(long seed) {
        rand = new Random(seed);
        usernames = getUsernames();
        paragraph = getParagraph();
        hashtags = getHashtags();
    }

    public List<String> getUsernames() {
        if (usernames == null) {

            usernames = new ArrayList<String>();

            Map<String,String> getenv = System.getenv();
            String path = getenv.get("HOME");

            FileReader reader;
            // A missing or unreadable file is only printed, leaving the list empty or holding the
            // lines read so far; picking from an empty list later makes Random.nextInt throw.
            try {
                reader = new FileReader(path + "/data/400usernames.txt");
                BufferedReader br = new BufferedReader(reader);
                String username;
                while ((username = br.readLine()) != null) {
                    usernames.add(username);
                }
                br.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return usernames;
    }

    public String getParagraph() {
        if (paragraph == null) {

            paragraph = "";

            Map<String,String> getenv = System.getenv();
            String path = getenv.get("HOME");

            FileReader reader;
            try {
                reader = new FileReader(path + "/data/slipsum.txt");
                BufferedReader br = new BufferedReader(reader);
                String potParagraph = br.readLine();
                // An empty file keeps the paragraph as the empty string.
                if (potParagraph != null) paragraph = potParagraph;
                br.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return paragraph;
    }

    public List<String> getHashtags() {
        if (hashtags == null) {

            hashtags = new ArrayList<String>();

            Map<String,String> getenv = System.getenv();
            String path = getenv.get("HOME");

            FileReader reader;
            try {
                reader = new FileReader(path + "/data/hashtags.txt");
                BufferedReader br = new BufferedReader(reader);
                String tag;
                while ((tag = br.readLine()) != null) {
                    hashtags.add(tag);
                }
                br.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return hashtags;
    }

    public String getMessage() {
        // Picks a length of 0..149 and a start keeping start+length below the paragraph length: a
        // 200-character paragraph with length 50 gives a start in 0..149. The paragraph must
        // exceed the chosen length or nextInt gets a bound of zero or less and throws.
        int length = rand.nextInt(150);
        int start =  rand.nextInt(paragraph.length() - length);
        return paragraph.substring(start, start+length);
    }



    public static void main(String[] args) {
    }
}
