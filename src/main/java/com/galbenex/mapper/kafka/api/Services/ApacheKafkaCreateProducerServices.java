/*
 * Builds a Kafka producer with Long keys and String values, reading the broker list and client id
 * from the config file through the variables service. Each call returns a new producer, which the
 * caller must close.
 */
package com.galbenex.mapper.kafka.api.Services;

import com.galbenex.mapper.api.Services.MQTTHTTPApacheKafkaVariablesServices;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.LongSerializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.json.simple.parser.ParseException;

public class ApacheKafkaCreateProducerServices {

	protected static Producer<Long, String> createProducer() throws FileNotFoundException, IOException, ParseException {
		MQTTHTTPApacheKafkaVariablesServices mqttHTTPApacheKafkaVariableServices = new MQTTHTTPApacheKafkaVariablesServices();
		Properties props = new Properties();
		// A key missing from the config comes back as an empty string, after the variables service
		// has logged an error.
		props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, mqttHTTPApacheKafkaVariableServices.getMQTTHTTPApacheKafkaVariables("KAFKA_BROKERS").get("value").toString());
		props.put(ProducerConfig.CLIENT_ID_CONFIG, mqttHTTPApacheKafkaVariableServices.getMQTTHTTPApacheKafkaVariables("KAFKA_CLIENT_ID").get("value").toString());
		// Records sent by runProducer carry no key, so this serializer only fixes the key type.
		props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, LongSerializer.class.getName());
		props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
		return new KafkaProducer<>(props);
	}
	
}
