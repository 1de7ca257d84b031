/*
 * A reply type whose read consumes no fields and keeps no data.
 */
package driver.orders;

public class Type33Response extends AppEvent { @Override void read() { } }
