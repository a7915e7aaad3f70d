package app.client;

/**
 * Thrown when the server answers 400 with X-Bad-Device-Id: 1, i.e. it no longer knows this device.
 */
public class BadDeviceIdException extends Exception {
}
