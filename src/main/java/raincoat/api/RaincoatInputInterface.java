package raincoat.api;

/**
 * Where the queries to deploy come from.
 */
public interface RaincoatInputInterface {

	public boolean listen();

	public boolean hasNext();

	public String getQuery();
}
