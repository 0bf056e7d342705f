package com.galbenex.mapper.api.Services;

import com.galbenex.mapper.kafka.api.Services.ApacheKafkaProducerServices;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

/**
 * The conversion, logging and producer call all happen in the constructor.
 */
public class MQTTAndHTTPToApacheKafkaTranslatorServices extends Thread {
	
	/**
	 * A translator mode of 1 selects the schema-wrapped format, and any other number passes the
	 * message through unchanged. In both cases the MQTT topic is handed to the producer as the
	 * topic.
	 */
	public MQTTAndHTTPToApacheKafkaTranslatorServices(String mqttTopic, 
			JSONObject jsonMessage) throws FileNotFoundException, IOException, ParseException {
		
		String apacheKafkaMessage;
		
		MQTTHTTPApacheKafkaVariablesServices mqttHTTPApacheKafkaVariableServices = 
				new MQTTHTTPApacheKafkaVariablesServices();
		
		if(mqttHTTPApacheKafkaVariableServices.getMQTTHTTPApacheKafkaVariables
				("MQTT_HTTP_APACHE_KAFKA_TRANSLATOR_MODE").get("value").toString() == null || 
				mqttHTTPApacheKafkaVariableServices.getMQTTHTTPApacheKafkaVariables
				("MQTT_HTTP_APACHE_KAFKA_TRANSLATOR_MODE").get("value").toString().equals("")) {
			
			MQTTHTTPApacheKafkaLoggerServices.getMQTTHTTPApacheKafkaLogger("Please, define the variable "
					+ "'MQTT_HTTP_APACHE_KAFKA_TRANSLATOR_MODE'.", "error");
			System.err.println("Please, define the variable 'MQTT_HTTP_APACHE_KAFKA_TRANSLATOR_MODE'.");
			
		} else if(Integer.parseInt(mqttHTTPApacheKafkaVariableServices.getMQTTHTTPApacheKafkaVariables
				("MQTT_HTTP_APACHE_KAFKA_TRANSLATOR_MODE").get("value").toString()) == 1) {
			
			apacheKafkaMessage = mqttAndHttpToApacheKafkaTranslatorAdvanced(jsonMessage, mqttTopic);
			ApacheKafkaProducerServices.runProducer(mqttTopic, apacheKafkaMessage);
			
		} else {
			
			apacheKafkaMessage = mqttAndHttpToApacheKafkaTranslatorBasic(jsonMessage, mqttTopic);
			ApacheKafkaProducerServices.runProducer(mqttTopic, apacheKafkaMessage);
		}
	}
	
	/** 
	 * This advanced method of the class processes, analyzes and transforms the data received from
	 * the HTTP API or the MQTT connection. The message will be converted with additional information
	 * to an adequate format for the Apache Kafka Broker.
	 * <p>If selected by the environmental variables, it also activates the MQTT Logger 
	 * and Apache Kafka Logger depending on the options provided by the environmental variables.</p>
	 * @param jsonMessage Input JSON Object from MQTT or HTTP.
	 * @param mqttTopic MQTT Topic from MQTT.
	 * @throws ParseException 
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 */
	protected String mqttAndHttpToApacheKafkaTranslatorAdvanced(JSONObject jsonMessage, 
			String mqttTopic) throws FileNotFoundException, IOException, ParseException {
		
		String parserDateTimeString = null;
		String parserDateString = null;
		String parserTimeString = null;
		
		// These three lists are filled together and read by the same index, so they must stay the
		// same length.
		ArrayList<Object> keyObjects = new ArrayList<>();
		ArrayList<Object> messageObjects = new ArrayList<>();
		ArrayList<Boolean> messageOptionalObjects = new ArrayList<>();
		
		// Define the DateTime format from an environmental variable.
		MQTTHTTPApacheKafkaVariablesServices mqttHTTPApacheKafkaVariableServices = 
				new MQTTHTTPApacheKafkaVariablesServices();
		if(mqttHTTPApacheKafkaVariableServices.getMQTTHTTPApacheKafkaVariables
				("CONVERTER_DATETIME_FORMAT").get("value").toString() != null && 
				!mqttHTTPApacheKafkaVariableServices.getMQTTHTTPApacheKafkaVariables
				("CONVERTER_DATETIME_FORMAT").get("value").toString().equals("")) {

			parserDateTimeString = mqttHTTPApacheKafkaVariableServices.getMQTTHTTPApacheKafkaVariables
					("CONVERTER_DATETIME_FORMAT").get("value").toString();
		}
		// Define the Date format from an environmental variable.
		if(mqttHTTPApacheKafkaVariableServices.getMQTTHTTPApacheKafkaVariables
				("CONVERTER_DATE_FORMAT").get("value").toString() != null && 
				!mqttHTTPApacheKafkaVariableServices.getMQTTHTTPApacheKafkaVariables
				("CONVERTER_DATE_FORMAT").get("value").toString().equals("")) {
			
			parserDateString = mqttHTTPApacheKafkaVariableServices.getMQTTHTTPApacheKafkaVariables
					("CONVERTER_DATE_FORMAT").get("value").toString();
		}
		// Define the Time format from an environmental variable.
		if(mqttHTTPApacheKafkaVariableServices.getMQTTHTTPApacheKafkaVariables
				("CONVERTER_TIME_FORMAT").get("value").toString() != null && 
				!mqttHTTPApacheKafkaVariableServices.getMQTTHTTPApacheKafkaVariables
				("CONVERTER_TIME_FORMAT").get("value").toString().equals("")) {
			
			parserTimeString = mqttHTTPApacheKafkaVariableServices.getMQTTHTTPApacheKafkaVariables
					("CONVERTER_TIME_FORMAT").get("value").toString();
		}
		
		// json-simple's JSONObject is a HashMap, so fields follow hash order, not input order.
		// Fields and payload are both built from these lists, so they stay in the same order.
		Iterator<Object> iterator = jsonMessage.keySet().iterator();
		
		while(iterator.hasNext()) {
			Object key = iterator.next();
			keyObjects.add(key);
			messageObjects.add(jsonMessage.get(key));
			// The flag comes from the message's own "optional" key, so every field gets the same
			// optional value.
			if(jsonMessage.get("optional") != null && jsonMessage.get("optional").equals(true)) {
				messageOptionalObjects.add(true);
			} else {
				messageOptionalObjects.add(false);
			}
		}
		
		JSONArray jsonApacheKafkaFieldsArray = new JSONArray();
		for(int i = 0; i < messageObjects.size(); i++) {
			JSONObject jsonApacheKafkaFieldsObject = new JSONObject();
			Object key = keyObjects.get(i);
			// A JSON null value has no class, so it is declared as string.
			String keyDataType = messageObjects.get(i) == null ? "" : messageObjects.get(i).getClass().getName();
			
			// json-simple parses whole numbers as Long. One that fits in 32 bits gives int32 and a
			// larger one gives int64. For example, 1234567890 becomes int32 and 3000000000 becomes
			// int64.
			if(keyDataType.contains("int") || keyDataType.contains("Integer") || (keyDataType.contains("Long") && (Long) messageObjects.get(i) == ((Long) messageObjects.get(i)).intValue())) {
				jsonApacheKafkaFieldsObject.put("type", "int32");
			} else if(keyDataType.contains("Long") && messageObjects.get(i).toString().length() >= 10){
				jsonApacheKafkaFieldsObject.put("type", "int64");
			} else if(keyDataType.contains("Float")) {
				// Decimal JSON numbers arrive as Double, so this branch and the next one decide
				// the type for them.
				jsonApacheKafkaFieldsObject.put("type", "float");
			} else if(keyDataType.contains("Double")) {
				jsonApacheKafkaFieldsObject.put("type", "decimal");
			} else if(keyDataType.contains("Boolean") || keyDataType.equals("boolean")) {
				jsonApacheKafkaFieldsObject.put("type", "boolean");
			} else if (key.toString().contains("DateTime") 
					|| key.toString().contains("Datetime") 
					|| key.toString().contains("datetime") 
					|| key.toString().contains("dateTime") 
					|| key.toString().contains("DATETIME") 
					|| ((String.valueOf(messageObjects.get(i)).contains("-") 
					|| String.valueOf(messageObjects.get(i)).contains(":") 
					|| String.valueOf(messageObjects.get(i)).contains("/"))
					&& messageObjects.get(i).toString().matches("[0-23]")
					&& parserDateTimeString != null
					&& LocalDate.parse(messageObjects.get(i).toString(), DateTimeFormatter.ofPattern(parserDateTimeString)) != null)) {
				jsonApacheKafkaFieldsObject.put("type", "datetime");
				jsonApacheKafkaFieldsObject.put("name", "org.apache.kafka.connect.data.Datetime");
			} else if (key.toString().contains("Date")
					|| key.toString().contains("date")
					|| key.toString().contains("DATE")
					|| ((String.valueOf(messageObjects.get(i)).contains("-")
					|| String.valueOf(messageObjects.get(i)).contains(":")
					|| String.valueOf(messageObjects.get(i)).contains("/"))
					&& messageObjects.get(i).toString().matches("[0-23]")
					&& parserDateString != null
					&& LocalDate.parse(messageObjects.get(i).toString(), DateTimeFormatter.ofPattern(parserDateString)) != null)) {
				jsonApacheKafkaFieldsObject.put("type", "date");
				jsonApacheKafkaFieldsObject.put("name", "org.apache.kafka.connect.data.Date");
			} else if (key.toString().contains("Time") 
					|| key.toString().contains("time") 
					|| key.toString().contains("TIME")
					|| key.toString().contains("TimeStamp") 
					|| key.toString().contains("timestamp") 
					|| key.toString().contains("timeStamp")
					|| ((String.valueOf(messageObjects.get(i)).contains("-") 
					|| String.valueOf(messageObjects.get(i)).contains(":") 
					|| String.valueOf(messageObjects.get(i)).contains("/"))
					&& messageObjects.get(i).toString().matches("[0-23]")
					&& parserTimeString != null
					&& LocalDate.parse(messageObjects.get(i).toString(), DateTimeFormatter.ofPattern(parserTimeString)) != null)) {
				jsonApacheKafkaFieldsObject.put("type", "timestamp");
				jsonApacheKafkaFieldsObject.put("name", "org.apache.kafka.connect.data.Timestamp");
			} else if (keyDataType.contains("String")) {
				jsonApacheKafkaFieldsObject.put("type", "string");
			} else {
				// Nested objects, arrays and any other value type are declared as string.
				jsonApacheKafkaFieldsObject.put("type", "string");
			}
			jsonApacheKafkaFieldsObject.put("optional", messageOptionalObjects.get(i));
			jsonApacheKafkaFieldsObject.put("field", key);
			
			jsonApacheKafkaFieldsArray.add(jsonApacheKafkaFieldsObject);
		}
		
		// The payload copies the values unchanged, so only the declared types differ from the
		// input.
		JSONObject jsonApacheKafkaPayloadObject = new JSONObject();
		for(int i = 0; i < messageObjects.size(); i++) {
			jsonApacheKafkaPayloadObject.put(keyObjects.get(i), messageObjects.get(i));
		}
		
		// The type, optional and name come from configuration. The payload is stored as a key
		// inside this schema object.
		JSONObject schema = new JSONObject();
		
		schema.put("type", mqttHTTPApacheKafkaVariableServices.getMQTTHTTPApacheKafkaVariables
				("MQTT_HTTP_APACHE_KAFKA_TYPE").get("value").toString());
		schema.put("fields", jsonApacheKafkaFieldsArray);
		// Boolean.parseBoolean gives false for anything but "true", in any letter case.
		schema.put("optional", Boolean.parseBoolean(mqttHTTPApacheKafkaVariableServices.getMQTTHTTPApacheKafkaVariables
				("MQTT_HTTP_APACHE_KAFKA_OPTIONAL").get("value").toString()));
		schema.put("name", mqttHTTPApacheKafkaVariableServices.getMQTTHTTPApacheKafkaVariables
				("MQTT_HTTP_APACHE_KAFKA_NAME").get("value").toString());
		schema.put("payload", jsonApacheKafkaPayloadObject);
		
		// The logger receives the original message, not the converted output. It runs before the
		// producer call in the constructor.
		mqttAndHttpToApacheKafkaTranslatorControlAndMQTTLogger(mqttHTTPApacheKafkaVariableServices, jsonMessage, mqttTopic);
		
		return schema.toJSONString();
	}
	
	/** 
	 * This basic method of the class processes, analyzes and transforms the data received from
	 * the HTTP API or the MQTT connection. The message will be converted without additional information
	 * to an adequate format for the Apache Kafka Broker.
	 * <p>If selected by the environmental variables, it also activates the MQTT Logger 
	 * and Apache Kafka Logger depending on the options provided by the environmental variables.</p>
	 * @param jsonMessage Input JSON Object from MQTT or HTTP.
	 * @param mqttTopic MQTT Topic from MQTT.
	 * @throws ParseException 
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 */
	protected String mqttAndHttpToApacheKafkaTranslatorBasic(JSONObject jsonMessage, 
			String mqttTopic) throws FileNotFoundException, IOException, ParseException {
		
		MQTTHTTPApacheKafkaVariablesServices mqttHTTPApacheKafkaVariableServices = 
				new MQTTHTTPApacheKafkaVariablesServices();
		
		// The basic format sends the input JSON as it is, so only logging happens here.
		mqttAndHttpToApacheKafkaTranslatorControlAndMQTTLogger(mqttHTTPApacheKafkaVariableServices, jsonMessage, mqttTopic);
		
		return jsonMessage.toJSONString();
	}
	
	/** 
	 * This method activates the MQTT Logger and Apache Kafka Logger depending on the options 
	 * provided by the environmental variables.
	 * @param mqttHTTPApacheKafkaVariableServices Get access to the Environmental Variables.
	 * @param jsonMessage Input JSON Object from MQTT or HTTP.
	 * @param mqttTopic MQTT Topic from MQTT.
	 * @throws ParseException 
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 */
	protected void mqttAndHttpToApacheKafkaTranslatorControlAndMQTTLogger(
			MQTTHTTPApacheKafkaVariablesServices mqttHTTPApacheKafkaVariableServices, 
			JSONObject jsonMessage, String mqttTopic) throws FileNotFoundException, IOException, ParseException {
		
		// Select the running mode based on the environmental variables.
		if(Integer.parseInt(mqttHTTPApacheKafkaVariableServices.getMQTTHTTPApacheKafkaVariables
				("MQTT_HTTP_APACHE_KAFKA_STREAM_LOGGER_MODE").get("value").toString()) == 1) {
			// Logger mode 1 logs under the MQTT topic, 2 runs the Kafka logger, and 3 does both.
			// Any other number logs nothing, and a non-numeric value throws NumberFormatException.
			MQTTHTTPApacheKafkaLoggerServices.getMQTTHTTPApacheKafkaLogger("Topic: " + mqttTopic + " | " + jsonMessage.toJSONString(), "information");
			System.out.println("Topic: " + mqttTopic + " | " + jsonMessage.toJSONString());
			
		} else if(Integer.parseInt(mqttHTTPApacheKafkaVariableServices.getMQTTHTTPApacheKafkaVariables
				("MQTT_HTTP_APACHE_KAFKA_STREAM_LOGGER_MODE").get("value").toString()) == 2){
			mqttAndHttpToApacheKafkaTranslatorKafkaLogger(mqttHTTPApacheKafkaVariableServices, jsonMessage, mqttTopic);
			
		} else if(Integer.parseInt(mqttHTTPApacheKafkaVariableServices.getMQTTHTTPApacheKafkaVariables
				("MQTT_HTTP_APACHE_KAFKA_STREAM_LOGGER_MODE").get("value").toString()) == 3){
			MQTTHTTPApacheKafkaLoggerServices.getMQTTHTTPApacheKafkaLogger("Topic: " + mqttTopic + " | " + jsonMessage.toJSONString(), "information");
			System.out.println("Topic: " + mqttTopic + " | " + jsonMessage.toJSONString());
			mqttAndHttpToApacheKafkaTranslatorKafkaLogger(mqttHTTPApacheKafkaVariableServices, jsonMessage, mqttTopic);
		}
	}
	
	/** 
	 * This method activates the Apache Kafka Logger depending on the options 
	 * provided by the environmental variables.
	 * @param mqttHTTPApacheKafkaVariableServices Get access to the Environmental Variables.
	 * @param jsonMessage Input JSON Object from MQTT or HTTP.
	 * @param mqttTopic MQTT Topic from MQTT.
	 * @throws ParseException 
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 */
	protected void mqttAndHttpToApacheKafkaTranslatorKafkaLogger(
			MQTTHTTPApacheKafkaVariablesServices mqttHTTPApacheKafkaVariableServices, 
			JSONObject jsonMessage, String mqttTopic) throws FileNotFoundException, IOException, ParseException {
		
		// If topic mirroring is off or MQTT_TOPIC_NAME is empty, the message is logged once per
		// configured Kafka topic.
		if(!Boolean.parseBoolean(mqttHTTPApacheKafkaVariableServices.getMQTTHTTPApacheKafkaVariables
				("KAFKA_TOPIC_AS_MQTT_TOPIC_NAME").get("value").toString()) || 
				mqttHTTPApacheKafkaVariableServices.getMQTTHTTPApacheKafkaVariables
				("MQTT_TOPIC_NAME").get("value").toString().equals("")) {
			
			ArrayList<String> apacheKafkaTopicNameArrayList = new ArrayList<> ();
			
			// The setting KAFKA_TOPIC_NAME is split on ';'. For example, "a;b" logs twice.
			// String.split drops trailing empty parts, so "a;b;" also gives two topics.
			if(mqttHTTPApacheKafkaVariableServices.getMQTTHTTPApacheKafkaVariables
					("KAFKA_TOPIC_NAME").get("value").toString().contains(";")) {
				apacheKafkaTopicNameArrayList = new ArrayList<> (Arrays.asList(mqttHTTPApacheKafkaVariableServices.getMQTTHTTPApacheKafkaVariables
						("KAFKA_TOPIC_NAME").get("value").toString().split(";")));
			} else {
				apacheKafkaTopicNameArrayList.add(mqttHTTPApacheKafkaVariableServices.getMQTTHTTPApacheKafkaVariables
						("KAFKA_TOPIC_NAME").get("value").toString());
			}
			for(String kafkaTopic : apacheKafkaTopicNameArrayList) {
				MQTTHTTPApacheKafkaLoggerServices.getMQTTHTTPApacheKafkaLogger("Topic: " + kafkaTopic + " | " + jsonMessage.toJSONString(), "information");
				System.out.println("Topic: " + kafkaTopic + " | " + jsonMessage.toJSONString());
			}
			
		} else if (!mqttHTTPApacheKafkaVariableServices.getMQTTHTTPApacheKafkaVariables
				("KAFKA_TOPIC_NAME_SEPARATOR").get("value").toString().equals("") && 
				mqttHTTPApacheKafkaVariableServices.getMQTTHTTPApacheKafkaVariables
				("KAFKA_TOPIC_NAME_SEPARATOR").get("value") != null
				&& !mqttHTTPApacheKafkaVariableServices.getMQTTHTTPApacheKafkaVariables
				("MQTT_TOPIC_NAME_SEPARATOR").get("value").toString().equals("") && 
				mqttHTTPApacheKafkaVariableServices.getMQTTHTTPApacheKafkaVariables
				("MQTT_TOPIC_NAME_SEPARATOR").get("value") != null) {
			
			// replaceAll reads the MQTT separator as a regular expression and the Kafka separator
			// as a replacement string. With "/" and ".", "home/room/temp" becomes
			// "home.room.temp". A separator like "." or "|" acts as a pattern, and "$" or "\" in
			// the replacement has special meaning.
			String kafkaTopic = mqttTopic.replaceAll(mqttHTTPApacheKafkaVariableServices.getMQTTHTTPApacheKafkaVariables
					("MQTT_TOPIC_NAME_SEPARATOR").get("value").toString(), 
					mqttHTTPApacheKafkaVariableServices.getMQTTHTTPApacheKafkaVariables
					("KAFKA_TOPIC_NAME_SEPARATOR").get("value").toString());
			MQTTHTTPApacheKafkaLoggerServices.getMQTTHTTPApacheKafkaLogger("Topic: " + kafkaTopic + " | " + jsonMessage.toJSONString(), "information");
			System.out.println("Topic: " + kafkaTopic + " | " + jsonMessage.toJSONString());
			
		} else {
			// This is reached when either separator is empty.
			MQTTHTTPApacheKafkaLoggerServices.getMQTTHTTPApacheKafkaLogger("Please, define the variable "
					+ "'MQTT_TOPIC_NAME_SEPARATOR' and 'KAFKA_TOPIC_NAME_SEPARATOR'.", "error");
			System.err.println("Please, define the variable 'MQTT_TOPIC_NAME_SEPARATOR' and 'KAFKA_TOPIC_NAME_SEPARATOR'.");
		}
	}
}
