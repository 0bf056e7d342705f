/*
 * Connects a Paho MQTT client to a broker and subscribes it to one or more topics, all read from
 * the variables service by key. The client's settings, last-will message and topic list are read
 * first, then the client connects and subscribes to each topic. Each arriving payload is parsed as
 * JSON and handed, with its topic, to a new translator object that is then started. Connection and
 * subscription failures are logged and printed, and the method then returns without retrying.
 */
package com.galbenex.mapper.mqtt.api.Services;

import com.galbenex.mapper.api.Services.MQTTAndHTTPToApacheKafkaTranslatorServices;
import com.galbenex.mapper.api.Services.MQTTHTTPApacheKafkaLoggerServices;
import com.galbenex.mapper.api.Services.MQTTHTTPApacheKafkaVariablesServices;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class MQTTReceptionConnectionServices {


    public static void pahoMqttReceptionConnection() throws FileNotFoundException, IOException, ParseException, SecurityException, URISyntaxException {

        // Every setting below is looked up through this one instance by key name, and each lookup
        // reads the text under its "value" entry.
        MQTTHTTPApacheKafkaVariablesServices mqttHTTPApacheKafkaVariableServices = new MQTTHTTPApacheKafkaVariablesServices();

        // In-flight QoS state is kept in memory only, so it does not survive a process restart.
        MemoryPersistence persistence = new MemoryPersistence();

        try {
            MqttClient mqttClient = new MqttClient(mqttHTTPApacheKafkaVariableServices.getMQTTHTTPApacheKafkaVariables("MQTT_BROKER_HOST").get("value").toString(),
                    mqttHTTPApacheKafkaVariableServices.getMQTTHTTPApacheKafkaVariables("MQTT_CLIENT_ID").get("value").toString(),
                    persistence);

            MqttConnectOptions connOpts = new MqttConnectOptions();
            // With a clean session the broker keeps no subscriptions or queued messages for this
            // client id between connections, so the subscriptions below must be made on every
            // connect.
            connOpts.setCleanSession(true);

            // The broker publishes this will to the given topic if the client drops without a
            // clean disconnect; the QoS text must parse as an integer, and the will is not
            // retained.
            connOpts.setWill(mqttHTTPApacheKafkaVariableServices.getMQTTHTTPApacheKafkaVariables("LAST_WILL_TESTAMENT_TOPIC_NAME").get("value").toString(),
                    mqttHTTPApacheKafkaVariableServices.getMQTTHTTPApacheKafkaVariables("LAST_WILL_TESTAMENT_MESSAGE").get("value").toString().getBytes("UTF-8"),
                    Integer.parseInt(mqttHTTPApacheKafkaVariableServices.getMQTTHTTPApacheKafkaVariables("LAST_WILL_TESTAMENT_QOS").get("value").toString()),
                    false);

            ArrayList<String> mqttTopicNameArrayList = new ArrayList<String>();

            // Several topics may be configured, separated by ';'
            if (mqttHTTPApacheKafkaVariableServices.getMQTTHTTPApacheKafkaVariables("MQTT_TOPIC_NAME").get("value").toString().contains(";")) {
                // For example "sensors/a;sensors/b" yields two topics; split drops trailing empty
                // pieces, so "a;b;" also yields two.
                mqttTopicNameArrayList = new ArrayList<String>(Arrays.asList(mqttHTTPApacheKafkaVariableServices.getMQTTHTTPApacheKafkaVariables("MQTT_TOPIC_NAME").get("value").toString().split(";")));
            } else {
                mqttTopicNameArrayList.add(mqttHTTPApacheKafkaVariableServices.getMQTTHTTPApacheKafkaVariables("MQTT_TOPIC_NAME").get("value").toString());
            }

            // The will and clean-session options take effect here, and the client must be
            // connected before subscribe is called.
            mqttClient.connect(connOpts);

            for (String topic: mqttTopicNameArrayList   ) {

                // Each pass sets a callback that replaces the previous one, and all of them behave
                // the same, so the last one set serves every topic.
                mqttClient.setCallback(new MqttCallback() {
                    // Nothing reconnects here, so after a lost connection no further messages
                    // arrive.
                    public void connectionLost(Throwable throwable) {
                        // We get disconnected from the broker for some reason...
                    }

                    public void messageArrived(String mqttTopic, MqttMessage mqttMessage) throws Exception {
                        JSONParser mqttParser = new JSONParser();
                        JSONObject jsonMessage = new JSONObject();
                        try {
                            // The payload is read as text and must be a JSON object; a JSON array
                            // would parse but fail this cast with a ClassCastException, which the
                            // catch below does not handle.
                            jsonMessage = (JSONObject) mqttParser.parse(mqttMessage.toString());
                            // A new translator is built for every message.
                            MQTTAndHTTPToApacheKafkaTranslatorServices mqttAndHttpToApacheKafkaTranslatorServices = new MQTTAndHTTPToApacheKafkaTranslatorServices(mqttTopic, jsonMessage);
                            mqttAndHttpToApacheKafkaTranslatorServices.start();
                        } catch (ParseException e) {
                            // An unparsable payload is logged and printed, then dropped.
                            MQTTHTTPApacheKafkaLoggerServices.getMQTTHTTPApacheKafkaLogger("Please, use valid JSON. " + e.getMessage(), "error");
                            System.err.println("Please, use valid JSON. ");
                            e.printStackTrace();
                        }
                    }

                    public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
                    }
                });

                // Subscribes at QoS 1, once a callback is there to take a retained message.
                mqttClient.subscribe(topic);

            }
        } catch (MqttException me) {
            // Failures from creating, connecting or subscribing the client land here and end the
            // method.
            MQTTHTTPApacheKafkaLoggerServices.getMQTTHTTPApacheKafkaLogger("reason: " + me.getReasonCode(), "error");
            MQTTHTTPApacheKafkaLoggerServices.getMQTTHTTPApacheKafkaLogger("msg: " + me.getMessage(), "error");
            MQTTHTTPApacheKafkaLoggerServices.getMQTTHTTPApacheKafkaLogger("loc: " + me.getLocalizedMessage(), "error");
            MQTTHTTPApacheKafkaLoggerServices.getMQTTHTTPApacheKafkaLogger("cause: " + me.getCause(), "error");
            MQTTHTTPApacheKafkaLoggerServices.getMQTTHTTPApacheKafkaLogger("excep: " + me, "error");

            System.err.println("reason: " + me.getReasonCode());
            System.err.println("msg: " + me.getMessage());
            System.err.println("loc: " + me.getLocalizedMessage());
            System.err.println("cause: " + me.getCause());
            System.err.println("excep: " + me);
            me.printStackTrace();
        }

    }

}
