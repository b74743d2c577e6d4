/*
 * Runs a console adapter that reads one JSON event per line from standard input and answers on
 * standard output. A reader thread starts one thread per event, and each joins the previous one so
 * events execute in arrival order. Write and Read share the fields writing, counter, currentValue,
 * writer and newWrite. The first Write starts a pending write, later Writes are refused and
 * counted, and the third refusal commits the pending value and notifies the original writer.
 */
package adapter;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Adapter {
	private boolean writing = false;
	private int counter = 0;
	private int currentValue = 0;
	private String writer;
	private int newWrite;

	public Adapter() {
		// Read incoming events from the console on a separate thread
		new Thread(() -> {
			try {
				readEventsFromConsole();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}).start();
		outputAdapterConfirmation();
	}

	private void readEventsFromConsole() throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));

		String line;
		Thread previous = null;
		while ((line = reader.readLine()) != null) {
			// Parse the incoming event in JSON format
			JsonObject event = JsonParser.parseString(line).getAsJsonObject();

			// Create a new thread for every incoming event, which waits for the one before it so
			// events are handled in the order they arrive
			Thread before = previous;
			previous = new Thread(() -> {
				try {
					// If this thread is interrupted while waiting, its event is dropped without
					// running.
					if (before != null) before.join();
				} catch (InterruptedException e) {
					return;
				}
				executeEvent(event);
			});
			previous.start();
		}
	}

	private void executeEvent(JsonObject event) {
		String method = event.get("method").getAsString();
		String connection = event.get("component").getAsString();

		// Any method other than Write or Read is ignored and gets no reply.
		switch (method) {
			case "Write":
				String writeJsonBool;
				JsonObject param = event.get("parameters").getAsJsonArray().get(0).getAsJsonObject();

				// A Write is accepted only when none is pending. It records the caller and the
				// value, and Read does not see that value until it is committed.
				if (!writing) {
					writeJsonBool = String.format("{\"type\":\"bool\", \"value\":%b}", true);
					writing = true;
					writer = connection;
					newWrite = param.get("value").getAsInt();
				} else {
					writeJsonBool = String.format("{\"type\":\"bool\", \"value\":%b}", false);
					counter++;
				}

				String writeReply = String.format("{\"kind\":\"Reply\", \"method\":\"Write\", \"interface\":\"Session\", \"port\": \"controlPort\", \"component\": \"%s\", \"parameters\":[%s]}", connection, writeJsonBool);
				OutputEvent(writeReply);

				// Example: a Write from A is accepted, then three more Writes are refused. On the
				// third, counter reaches 3 and resets, currentValue takes A's value, and
				// WriteReady goes to A rather than to the last caller.
				if (counter == 3){
					counter = 0;
					writing = false;
					currentValue = newWrite;

					String writeReadyEvent = String.format("{\"kind\":\"Notification\", \"method\":\"WriteReady\", \"interface\":\"Session\", \"port\": \"controlPort\", \"component\": \"%s\", \"parameters\":[]}", writer);
					OutputEvent(writeReadyEvent);
				}
				break;
			case "Read":
				// Reports the last committed value, which is 0 until a write has completed.
				String readJsonInt = String.format("{\"type\":\"int\", \"value\":%d}", currentValue);

				String readReply = String.format("{\"kind\":\"Reply\", \"method\":\"Read\", \"interface\":\"Session\", \"port\": \"controlPort\", \"component\": \"%s\", \"parameters\":[%s]}", connection, readJsonInt);
				OutputEvent(readReply);
				break;
		}
	}

	private void outputAdapterConfirmation() {
		String jsonString = "{\"kind\":\"Adapter\", \"type\":\"started\"}";
		System.out.println(jsonString);
	}

	protected void OutputEvent(String event) {
		System.out.println(event);
	}

	public static void main(String[] args) throws IOException {
		new Adapter();
	}
}
