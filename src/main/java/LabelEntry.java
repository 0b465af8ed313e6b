/** A script label and the value it stands for. */
public class LabelEntry {
    /**
     * Both fields stay null and 0 until the owner assigns them.
     */
    String label;
    int value;
}
