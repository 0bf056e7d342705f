/*
 * Sends one message to Kafka KAFKA_MESSAGE_COUNT times through a single producer, which is closed
 * once the loop ends. Each round either sends to the topics listed in KAFKA_TOPIC_NAME or sends to
 * the MQTT topic with its separators swapped for Kafka ones. Each config lookup reloads the file,
 * so the settings are read again on every check of every round.
 */
package com.galbenex.mapper.kafka.api.Services;

import com.galbenex.mapper.api.Services.MQTTHTTPApacheKafkaLoggerServices;
import com.galbenex.mapper.api.Services.MQTTHTTPApacheKafkaVariablesServices;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.json.simple.parser.ParseException;

public class ApacheKafkaProducerServices {

    public static void runProducer(String mqttTopic, String apacheKafkaMessage) throws FileNotFoundException, IOException, ParseException {
    	MQTTHTTPApacheKafkaVariablesServices mqttHTTPApacheKafkaVariableServices = new MQTTHTTPApacheKafkaVariablesServices();
        final Producer<Long, String> producer = ApacheKafkaCreateProducerServices.createProducer();
        // The count is parsed again on each pass. For a value of 3 the message goes out three
        // times to each chosen topic, and 0 or a negative value sends nothing.
        for (int index = 0; index < Integer.parseInt(mqttHTTPApacheKafkaVariableServices.getMQTTHTTPApacheKafkaVariables("KAFKA_MESSAGE_COUNT").get("value").toString()); index++) {
            // Fixed topics are used unless KAFKA_TOPIC_AS_MQTT_TOPIC_NAME reads "true" (any case)
            // and MQTT_TOPIC_NAME is not empty.
            if (!Boolean.parseBoolean(mqttHTTPApacheKafkaVariableServices.getMQTTHTTPApacheKafkaVariables("KAFKA_TOPIC_AS_MQTT_TOPIC_NAME").get("value").toString()) || mqttHTTPApacheKafkaVariableServices.getMQTTHTTPApacheKafkaVariables("MQTT_TOPIC_NAME").get("value").toString().equals("")) {
            	ArrayList<String> apacheKafkaTopicNameArrayList = new ArrayList<>();
            	if(mqttHTTPApacheKafkaVariableServices.getMQTTHTTPApacheKafkaVariables("KAFKA_TOPIC_NAME").get("value").toString().contains(";")) {
            		// For example, "orders;audit" gives two topics, while "orders;" gives only
            		// "orders" because split drops trailing empty strings.
            		apacheKafkaTopicNameArrayList = new ArrayList<>(Arrays.asList(mqttHTTPApacheKafkaVariableServices.getMQTTHTTPApacheKafkaVariables("KAFKA_TOPIC_NAME").get("value").toString().split(";")));
            	} else {
            		apacheKafkaTopicNameArrayList.add(mqttHTTPApacheKafkaVariableServices.getMQTTHTTPApacheKafkaVariables("KAFKA_TOPIC_NAME").get("value").toString());
            	}
	            for (String topic : apacheKafkaTopicNameArrayList) {
	                // With no key or partition given, the producer picks the partition.
	                final ProducerRecord<Long, String> record = new ProducerRecord<>(topic, apacheKafkaMessage);
	                producer.send(record);
	            }
            } else if (!mqttHTTPApacheKafkaVariableServices.getMQTTHTTPApacheKafkaVariables("KAFKA_TOPIC_NAME_SEPARATOR").get("value").toString().equals("") && mqttHTTPApacheKafkaVariableServices.getMQTTHTTPApacheKafkaVariables("KAFKA_TOPIC_NAME_SEPARATOR").get("value") != null && !mqttHTTPApacheKafkaVariableServices.getMQTTHTTPApacheKafkaVariables("MQTT_TOPIC_NAME_SEPARATOR").get("value").toString().equals("") && mqttHTTPApacheKafkaVariableServices.getMQTTHTTPApacheKafkaVariables("MQTT_TOPIC_NAME_SEPARATOR").get("value") != null) {
            	// replaceAll reads the MQTT separator as a regex, so "home/room/temp" with "/" and
            	// "." becomes "home.room.temp".
            	String topic = mqttTopic.replaceAll(mqttHTTPApacheKafkaVariableServices.getMQTTHTTPApacheKafkaVariables("MQTT_TOPIC_NAME_SEPARATOR").get("value").toString(), mqttHTTPApacheKafkaVariableServices.getMQTTHTTPApacheKafkaVariables("KAFKA_TOPIC_NAME_SEPARATOR").get("value").toString());
            	final ProducerRecord<Long, String> record = new ProducerRecord<>(topic, apacheKafkaMessage);
                producer.send(record);
            } else {
            	// Reached when either separator is empty, and then nothing is sent in this round.
            	MQTTHTTPApacheKafkaLoggerServices.getMQTTHTTPApacheKafkaLogger("Please, define the variable 'MQTT_TOPIC_NAME_SEPARATOR' and 'KAFKA_TOPIC_NAME_SEPARATOR'.","error");
            	System.err.println("Please, define the variable 'MQTT_TOPIC_NAME_SEPARATOR' and 'KAFKA_TOPIC_NAME_SEPARATOR'.");
            }
        }
        // Closing waits for the asynchronous sends that are still buffered.
        producer.close();
    }

}
