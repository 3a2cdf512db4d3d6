/*
 * Compile-time stand-in of the platform API javax.wireless.messaging (JSR-120), with only the members
 * Main.sendSms calls. The real classes come with the phone. This host has no SMS: in MicroEmulator
 * Connector.open("sms://...") throws, so the game shows its error screen.
 */
package javax.wireless.messaging;

public interface Message {
}
