/*
 * Receives query results one row at a time, then a completion signal.
 */
package callbacks;

public interface DatabaseCallback<T> {

    void onRow(T row);

    void onComplete();
}
