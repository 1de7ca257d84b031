/*
 * A reply type whose read consumes no fields and keeps no data.
 */
package driver.orders;

public class Type5Response extends AppEvent { @Override void read() { } }
