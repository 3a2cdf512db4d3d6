package unnamed;

/**
 * A message event handed to SmsListener.onEvent.
 */
public class SmsMessage
{
}
