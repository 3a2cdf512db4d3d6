package unnamed;

/**
 * Orders two objects for GameCanvas.insertionSort, which sorts in descending order of compare.
 */
public interface Comparator {
	public int compare(Object first, Object second);
}
