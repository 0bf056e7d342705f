/*
 * Runs the mapper end to end inside the test JVM against an embedded Kafka broker and a Moquette
 * MQTT broker, both started once for the class. The java.class.path property is pointed at a jar
 * path in a temporary folder, so the mapper finds its settings and log there, and each test
 * rewrites that settings file before starting a mapper or sending input. Input goes in by HTTP
 * POST or MQTT publish, and results are read back from Kafka topics from their start or by polling
 * the log file. Nothing here stops a started mapper, so each test waits for mapper threads to go
 * idle, empties the log and uses its own MQTT client id and topics.
 */
package com.galbenex.mapper.api.Controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galbenex.mapper.api.Services.MQTTHTTPApacheKafkaLoggerServices;
import com.galbenex.mapper.api.Services.MQTTHTTPApacheKafkaVariablesServices;

import io.moquette.broker.Server;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker;

/**
 * Starts the mapper through {@link MapperController#main} against a real Kafka broker and a real
 * MQTT broker on 127.0.0.1, with the mode chosen in a settings file that each test writes, and reads
 * back what arrives in Kafka and in the log file.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MapperControllerTests {

	/**
	 * JUnit's temporary folder, shared by all tests because it is static; it holds the pretended
	 * jar location, the Micro_Services folder and Moquette's data path.
	 */
	@TempDir
	static Path jarFolder;
	/**
	 * Replaced whole by writeSettings on each change, never edited in place.
	 */
	static Path settingsFile;
	static Path logFile;
	/**
	 * Keeps the JVM's real class path, returned by setProperty below, so stopBrokers can restore
	 * it.
	 */
	static String classPath;
	static EmbeddedKafkaKraftBroker kafkaBroker;
	static Server mqttBroker;
	static MqttClient mqttPublisher;

	@BeforeAll
	static void startBrokersAndPlaceTheSettingsBesideTheJar() throws Exception {
		// One broker with one partition per topic; readRecords reads only partition 0, which
		// covers every record only because each topic here has a single partition.
		kafkaBroker = new EmbeddedKafkaKraftBroker(1, 1, "http.a", "http.b", "home.room.temp", "home.room.hum",
				"both.out", "translated");
		// Outside a Spring context nothing calls this for us, and it is what actually starts the
		// broker.
		kafkaBroker.afterPropertiesSet();
		Properties mqttBrokerSettings = new Properties();
		mqttBrokerSettings.setProperty("host", "127.0.0.1");
		mqttBrokerSettings.setProperty("port", String.valueOf(freePort()));
		// Only the plain TCP port is bound, and it is the one the mapper and the publisher are
		// given.
		mqttBrokerSettings.setProperty("websocket_port", "disabled");
		mqttBrokerSettings.setProperty("persistence_enabled", "false");
		mqttBrokerSettings.setProperty("allow_anonymous", "true");
		mqttBrokerSettings.setProperty("data_path", jarFolder.toString());
		mqttBroker = new Server();
		mqttBroker.startServer(mqttBrokerSettings);
		// A single publisher connection is shared by all tests; its client id differs from every
		// MQTT_CLIENT_ID the tests give the mapper.
		mqttPublisher = new MqttClient("tcp://127.0.0.1:" + mqttBroker.getPort(), "test-publisher", new MemoryPersistence());
		mqttPublisher.connect();
		// The mapper looks for Micro_Services/ in the folder of the last class path entry.
		Files.createDirectories(jarFolder.resolve("Micro_Services"));
		settingsFile = jarFolder.resolve("Micro_Services/KafkaMapper.cfg");
		logFile = Files.createFile(jarFolder.resolve("Micro_Services/KafkaMapperLog.log"));
		// The jar file never exists; only its folder matters to the mapper.
		classPath = System.setProperty("java.class.path", jarFolder.resolve("kafka-mapper.jar").toString());
	}

	@AfterAll
	static void stopBrokers() throws Exception {
		System.setProperty("java.class.path", classPath);
		// The publisher disconnects first, while its broker is still up to answer.
		mqttPublisher.disconnect();
		mqttBroker.stopServer();
		kafkaBroker.destroy();
	}

	@BeforeEach
	void awaitTheLastTestsMapperAndClearLog() throws Exception {
		// A mapper still at work on the last test's message would read this test's settings.
		long deadline = System.currentTimeMillis() + 10_000;
		// Scans every live thread's stack except this one for a frame in the mapper's package.
		// After ten seconds the wait ends without failing the test.
		while (Thread.getAllStackTraces().entrySet().stream().anyMatch(thread -> thread.getKey() != Thread.currentThread()
				&& Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().startsWith("com.galbenex.mapper.")))
				&& System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		// Truncated rather than deleted, so the file the mapper writes to stays the same.
		Files.writeString(logFile, "");
	}

	@Test
	void httpModeSendsEachPostedObjectToEveryTopicMessageCountTimes() throws Exception {
		// Two Kafka topics split by ";" and a count of 2, so each POST should put two copies on
		// each topic.
		writeSettings("CONVERTER_MODE", "1", "KAFKA_TOPIC_NAME", "http.a;http.b", "KAFKA_MESSAGE_COUNT", "2");
		int port = startMapper();
		assertEquals(200, post(port, "{\"room\":1}"));
		assertEquals(200, post(port, "{\"room\":2}"));
		// A left out MQTT_TOPIC_NAME counts as empty, so the fixed topics stay in use.
		writeSettings("CONVERTER_MODE", "1", "KAFKA_TOPIC_NAME", "http.a;http.b", "KAFKA_MESSAGE_COUNT", "2",
				"KAFKA_TOPIC_AS_MQTT_TOPIC_NAME", "true", "MQTT_TOPIC_NAME", null);
		assertEquals(200, post(port, "{\"room\":3}"));
		// Three posts times two copies gives six records per topic, in posting order.
		List<String> expected = List.of("{\"room\":1}", "{\"room\":1}", "{\"room\":2}", "{\"room\":2}", "{\"room\":3}", "{\"room\":3}");
		assertEquals(expected, readRecords("http.a", 6));
		assertEquals(expected, readRecords("http.b", 6));
	}

	@Test
	void mqttModeSendsJsonToTheMirroredTopicAndDropsTextThatIsNotJson() throws Exception {
		// The expected Kafka topics are the MQTT topics with "/" turned into ".", for example
		// home/room/temp to home.room.temp.
		writeSettings("CONVERTER_MODE", "0", "MQTT_CLIENT_ID", "mqtt-mode", "MQTT_TOPIC_NAME", "home/room/temp;home/room/hum",
				"KAFKA_TOPIC_AS_MQTT_TOPIC_NAME", "true");
		startMapper();
		publish("home/room/temp", "{\"temp\":21}");
		// If this text had been forwarded, it would be the first record on home.room.hum and the
		// next assertion would fail.
		publish("home/room/hum", "not json");
		publish("home/room/hum", "{\"hum\":40}");
		assertEquals(List.of("{\"temp\":21}"), readRecords("home.room.temp", 1));
		assertEquals(List.of("{\"hum\":40}"), readRecords("home.room.hum", 1));
		assertTrue(Files.readString(logFile).contains("Please, use valid JSON."));
	}

	@Test
	void bothModeTakesInputFromHttpAndMqtt() throws Exception {
		writeSettings("CONVERTER_MODE", "2", "MQTT_CLIENT_ID", "both-modes", "MQTT_TOPIC_NAME", "both/in", "KAFKA_TOPIC_NAME", "both.out");
		int port = startMapper();
		assertEquals(200, post(port, "{\"from\":\"http\"}"));
		publish("both/in", "{\"from\":\"mqtt\"}");
		assertEquals(List.of("{\"from\":\"http\"}", "{\"from\":\"mqtt\"}"), readRecords("both.out", 2));
	}

	@Test
	void anyOtherModeIsLoggedAndStartsNeitherPath() throws Exception {
		// 5 is outside the modes 0, 1 and 2 used by the other tests.
		writeSettings("CONVERTER_MODE", "5", "MQTT_CLIENT_ID", "invalid-mode");
		int port = startMapper();
		assertTrue(Files.readString(logFile).contains("Please, select a valid 'CONVERTER_MODUS'"));
		// Nothing listens on the chosen port, so the HTTP client fails to connect instead of
		// getting a status.
		assertThrows(ConnectException.class, () -> post(port, "{}"));
		assertTrue(mqttBroker.listConnectedClients().stream().noneMatch(client -> client.getClientID().equals("invalid-mode")));
	}

	@Test
	void translatorModeOneWrapsTheMessageInASchemaAndAnyOtherModeSendsItUnchanged() throws Exception {
		writeTranslatorSettings("1");
		startMapper();
		// 1234567890 fits in a 32-bit int, while 12345678901 and 3000000000 exceed 2147483647,
		// which gives the int32 and int64 expectations below.
		String message = "{\"count\":1234567890,\"total\":12345678901,\"energy\":3000000000,\"note\":null,\"temperature\":21.5,\"on\":true,\"room\":\"kitchen\","
				+ "\"date\":\"2026-12-17\",\"timestamp\":\"2026-12-17 11:00:00\",\"optional\":true}";
		publish("translate/in", message);
		JSONObject schema = json(readRecords("translated", 1).get(0));
		writeTranslatorSettings("0");
		publish("translate/in", message);
		// Records are read from the topic start again, so index 1 is the second message; comparing
		// parsed objects ignores key order.
		assertEquals(json(message), json(readRecords("translated", 2).get(1)));

		assertEquals("struct", schema.get("type"));
		assertEquals("sensor", schema.get("name"));
		assertEquals(false, schema.get("optional"));
		assertEquals(json(message), schema.get("payload"));
		// Maps each field name to its declared type, so the check below ignores the order of the
		// fields array.
		Map<Object, Object> fieldTypes = new HashMap<>();
		for (Object field : (JSONArray) schema.get("fields")) {
			fieldTypes.put(((JSONObject) field).get("field"), ((JSONObject) field).get("type"));
			// The message's own "optional" key marks every field optional.
			assertEquals(true, ((JSONObject) field).get("optional"));
		}
		assertEquals(Map.of("count", "int32", "total", "int64", "energy", "int64", "note", "string", "temperature", "decimal",
				"on", "boolean", "room", "string", "date", "date", "timestamp", "timestamp", "optional", "boolean"), fieldTypes);
	}

	@Test
	void streamLoggerModesLogUnderTheMqttTopicTheKafkaTopicOrBothAndAnEmptySeparatorIsLogged() throws Exception {
		// Mode 1 is expected to log under the MQTT topic; the separator "." turns log/room/temp
		// into log.room.temp for modes 2 and 3.
		writeStreamLoggerSettings("1", ".");
		startMapper();
		publish("log/room/temp", "{\"mode\":1}");
		awaitLog("Topic: log/room/temp | {\"mode\":1}");
		writeStreamLoggerSettings("2", ".");
		publish("log/room/temp", "{\"mode\":2}");
		awaitLog("Topic: log.room.temp | {\"mode\":2}");
		writeStreamLoggerSettings("3", ".");
		publish("log/room/temp", "{\"mode\":3}");
		awaitLog("Topic: log.room.temp | {\"mode\":3}");
		// An empty separator should log the error below and no topic line for this message.
		writeStreamLoggerSettings("2", "");
		publish("log/room/temp", "{\"mode\":4}");
		awaitLog("Please, define the variable 'MQTT_TOPIC_NAME_SEPARATOR' and 'KAFKA_TOPIC_NAME_SEPARATOR'.");

		// Mode 3 writes both topic forms, mode 1 only the MQTT form and mode 2 only the Kafka
		// form, which these four checks tell apart.
		String log = Files.readString(logFile);
		assertTrue(log.contains("Topic: log/room/temp | {\"mode\":3}"));
		assertFalse(log.contains("Topic: log.room.temp | {\"mode\":1}"));
		assertFalse(log.contains("Topic: log/room/temp | {\"mode\":2}"));
		assertFalse(log.contains("| {\"mode\":4}"));
	}

	// First, while no mapper started by another test can read the settings at the same time.
	@Test
	@Order(1)
	void settingsAreReadBesideAJarStartedFromItsOwnFolderAndClosedAgainAndTheLogNeedsNone() throws Exception {
		// A bare jar name makes the mapper look in Micro_Services/ under the working directory,
		// where the shipped settings file gives "sensors".
		System.setProperty("java.class.path", "kafka-mapper.jar");
		try {
			assertEquals("sensors", new MQTTHTTPApacheKafkaVariablesServices().getMQTTHTTPApacheKafkaVariables("KAFKA_TOPIC_NAME").get("value"));
		} finally {
			System.setProperty("java.class.path", jarFolder.resolve("kafka-mapper.jar").toString());
		}
		// On Linux, /proc/self/fd lists this process's open descriptors; none may still point at
		// the settings file once it has been read.
		try (Stream<Path> descriptors = Files.list(Path.of("/proc/self/fd"))) {
			assertTrue(descriptors.map(MapperControllerTests::linkTarget).noneMatch(target -> target.endsWith("KafkaMapper.cfg")));
		}

		// No settings file is beside the jar yet, and the log goes to the file there all the same.
		MQTTHTTPApacheKafkaLoggerServices.getMQTTHTTPApacheKafkaLogger("Logged without settings", "information");
		assertTrue(Files.readString(logFile).contains("Logged without settings"));
		// Each log call closes its file handler and takes it off the logger again.
		assertEquals(0, Logger.getLogger("MQTTHTTPApacheKafkaLog").getHandlers().length);
	}

	private static void writeStreamLoggerSettings(String streamLoggerMode, String kafkaTopicNameSeparator) throws IOException {
		writeSettings("CONVERTER_MODE", "0", "MQTT_CLIENT_ID", "stream-logger", "MQTT_TOPIC_NAME", "log/room/temp",
				"KAFKA_TOPIC_AS_MQTT_TOPIC_NAME", "true", "MQTT_HTTP_APACHE_KAFKA_STREAM_LOGGER_MODE", streamLoggerMode,
				"KAFKA_TOPIC_NAME_SEPARATOR", kafkaTopicNameSeparator);
	}

	private static void writeTranslatorSettings(String translatorMode) throws IOException {
		writeSettings("CONVERTER_MODE", "0", "MQTT_CLIENT_ID", "translator", "MQTT_TOPIC_NAME", "translate/in",
				"KAFKA_TOPIC_NAME", "translated", "MQTT_HTTP_APACHE_KAFKA_TRANSLATOR_MODE", translatorMode);
	}

	/** Writes the shipped settings file with the brokers of this test and the given keys changed, or left out where null. */
	private static void writeSettings(String... keysAndValues) throws IOException {
		// Starts from the shipped file in the working directory, so every key not given keeps its
		// shipped value.
		Properties settings = new Properties();
		try (Reader reader = Files.newBufferedReader(Path.of("Micro_Services/KafkaMapper.cfg"))) {
			settings.load(reader);
		}
		settings.setProperty("MQTT_BROKER_HOST", "tcp://127.0.0.1:" + mqttBroker.getPort());
		settings.setProperty("KAFKA_BROKERS", kafkaBroker.getBrokersAsString());
		// Arguments come in key, value pairs; an odd count throws ArrayIndexOutOfBoundsException
		// on the last key.
		for (int index = 0; index < keysAndValues.length; index += 2) {
			if (keysAndValues[index + 1] == null) {
				settings.remove(keysAndValues[index]);
			} else {
				settings.setProperty(keysAndValues[index], keysAndValues[index + 1]);
			}
		}
		// Written beside and moved into place, so a mapper still at work never reads half a file.
		Path newSettingsFile = settingsFile.resolveSibling("KafkaMapper.cfg.new");
		try (Writer writer = Files.newBufferedWriter(newSettingsFile)) {
			settings.store(writer, null);
		}
		// If the file system cannot rename atomically, Files.move throws rather than falling back
		// to a copy.
		Files.move(newSettingsFile, settingsFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	/** Starts the mapper as a user does, with its web endpoint (where the mode has one) on a free port. */
	private static int startMapper() throws Exception {
		int port = freePort();
		// main must return while the mapper keeps running, since the tests go on to send it input.
		MapperController.main(new String[] { "--server.port=" + port, "--server.address=127.0.0.1" });
		return port;
	}

	private static int freePort() throws IOException {
		// Port 0 lets the system pick a free port; the socket is closed on return so the caller
		// can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static int post(int port, String json) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/HTTPToApacheKafkaConverterApi"))
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)).build();
		// Only the status code is used, so the body is discarded.
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
	}

	private static void publish(String topic, String message) throws Exception {
		// QoS 1 asks for at least once delivery; not retained, so a later subscriber gets no
		// earlier message.
		mqttPublisher.publish(topic, message.getBytes("UTF-8"), 1, false);
	}

	/**
	 * A descriptor can close between listing and reading, such as the listing's own handle; an
	 * empty target then never matches.
	 */
	private static String linkTarget(Path descriptor) {
		try {
			return Files.readSymbolicLink(descriptor).toString();
		} catch (IOException closedMeanwhile) {
			return "";
		}
	}

	private static JSONObject json(String text) throws Exception {
		// Throws ClassCastException if the text parses to something other than a JSON object.
		return (JSONObject) new JSONParser().parse(text);
	}

	/** Reads the topic from its start until the given number of records has arrived, or ten seconds have passed. */
	private static List<String> readRecords(String topic, int count) {
		List<String> values = new ArrayList<>();
		// A new consumer with no group id each call, assigned rather than subscribed, so earlier
		// tests' records on the same topic are counted too.
		try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(Map.of(
				ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, kafkaBroker.getBrokersAsString(),
				ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class,
				ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class))) {
			List<TopicPartition> partitions = List.of(new TopicPartition(topic, 0));
			consumer.assign(partitions);
			consumer.seekToBeginning(partitions);
			long deadline = System.currentTimeMillis() + 10_000;
			// On timeout fewer records are returned, and the caller's assertEquals then shows what
			// did arrive.
			while (values.size() < count && System.currentTimeMillis() < deadline) {
				consumer.poll(Duration.ofMillis(200)).forEach(record -> values.add(record.value()));
			}
		}
		return values;
	}

	private static void awaitLog(String line) throws Exception {
		long deadline = System.currentTimeMillis() + 10_000;
		// Polls every 100 ms for up to ten seconds; the final check names the missing line in its
		// failure message.
		while (!Files.readString(logFile).contains(line) && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}
		assertTrue(Files.readString(logFile).contains(line), line);
	}
}
