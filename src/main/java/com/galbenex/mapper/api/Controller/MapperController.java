package com.galbenex.mapper.api.Controller;

import com.galbenex.mapper.api.Services.MQTTAndHTTPToApacheKafkaTranslatorServices;
import com.galbenex.mapper.api.Services.MQTTHTTPApacheKafkaLoggerServices;
import com.galbenex.mapper.api.Services.MQTTHTTPApacheKafkaVariablesServices;
import com.galbenex.mapper.mqtt.api.Services.MQTTReceptionConnectionServices;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 
 * This class implements the controller for {@link MQTTAndHTTPToApacheKafkaTranslatorServices}, allowing,
 * therefore, the communication between MQTT and HTTP.
 *
 */

@RestController
@EnableAutoConfiguration
public class MapperController {
	
	/** HTTP API endpoint for the HTTP to Apache Kafka translator and logger converter. */
	@RequestMapping(value="/HTTPToApacheKafkaConverterApi",method=RequestMethod.POST)
	protected void httpToApacheKafkaConverterAPI(@RequestBody JSONObject jsonMessage) throws FileNotFoundException, IOException, ParseException {
		// An HTTP request carries no MQTT topic, so an empty string is passed as the topic.
		// Conversion and sending already run inside the constructor, before start() is called.
		new MQTTAndHTTPToApacheKafkaTranslatorServices("", jsonMessage).start();
	}
	
	
    /** 
     * Main method.
     * <p>This method can be run in three different modes.
     * <ol>
     * <li>MQTT to Apache Kafka Logger.</li>
     * <li>HTTP to Apache Kafka Logger.</li>
     * <li>MQTT and HTTP to Apache Kafka Logger.</li>
     * </ol>
     * @param args the command line arguments
     */
	
	public static void main(String[] args) throws Exception {
		// CONVERTER_MODE is read again in each branch. A non-numeric value makes Integer.parseInt
		// throw NumberFormatException, which ends main.
		MQTTHTTPApacheKafkaVariablesServices mqttHTTPApacheKafkaVariableServices = 
				new MQTTHTTPApacheKafkaVariablesServices();
		
		// Select the running mode based on the environmental variables.
		if(Integer.parseInt(mqttHTTPApacheKafkaVariableServices.getMQTTHTTPApacheKafkaVariables
				("CONVERTER_MODE").get("value").toString()) == 0) {
			
			// Mode 0 receives over MQTT only, and no web endpoint is started.
			MQTTReceptionConnectionServices.pahoMqttReceptionConnection();
		
		} else if(Integer.parseInt(mqttHTTPApacheKafkaVariableServices.getMQTTHTTPApacheKafkaVariables
				("CONVERTER_MODE").get("value").toString()) == 1) {
			
			// Mode 1 serves only the HTTP endpoint above.
			SpringApplication.run(MapperController.class, args);
		
		} else if(Integer.parseInt(mqttHTTPApacheKafkaVariableServices.getMQTTHTTPApacheKafkaVariables
				("CONVERTER_MODE").get("value").toString()) == 2) {
			
			// In mode 2 Spring is started only after this call returns.
			MQTTReceptionConnectionServices.pahoMqttReceptionConnection();
			SpringApplication.run(MapperController.class, args);
			
		} else {
			
			// Any other number only logs and prints, so main returns without starting either input
			// path.
			MQTTHTTPApacheKafkaLoggerServices.getMQTTHTTPApacheKafkaLogger("Please, select a valid "
					+ "'CONVERTER_MODUS' inside the config file.", "configuration");
			System.err.println("Please, select a valid 'CONVERTER_MODUS' inside the config file.");
		}
	}

}
