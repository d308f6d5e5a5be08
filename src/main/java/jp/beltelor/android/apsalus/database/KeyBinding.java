/*
 * Message ids for one key code, per modifier; zero means unbound.
 */
package jp.beltelor.android.apsalus.database;

final class KeyBinding {
	public int message;
	public int altMessage;
	public int shiftMessage;
	public int symMessage;
}
