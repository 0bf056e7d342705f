package com.galbenex.mapper.api.Services;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.json.simple.parser.ParseException;

/* Setting the MQTT-HTTP-APACHE KAFKA Log class */
public class MQTTHTTPApacheKafkaLoggerServices {
	/* Here you can define the Logger */
    static Logger logger = Logger.getLogger("MQTTHTTPApacheKafkaLog");
    /* Here you can define the File Handler */
    static FileHandler fileHandler = null;
    /* Here you can define the Simple Formatter */
    static SimpleFormatter formatter = new SimpleFormatter();
    /* Getting the Error or Information about the MQTT-HTTP-APACHE KAFKA */
    public static void getMQTTHTTPApacheKafkaLogger(String errorMessage,String errorMode) throws FileNotFoundException, IOException, ParseException {
    	/* Here we have defined the class to get the correct information */
    	MQTTHTTPApacheKafkaVariablesServices mqttHTTPApacheKafkaVariableServices = new MQTTHTTPApacheKafkaVariablesServices();
    	/* Checking if 'MQTT_HTTP_APACHE_KAFKA_LOGGER_PATH' exists */
		if (mqttHTTPApacheKafkaVariableServices.getMQTTHTTPApacheKafkaVariables("MQTT_HTTP_APACHE_KAFKA_LOGGER_PATH").get("value") != null && !mqttHTTPApacheKafkaVariableServices.getMQTTHTTPApacheKafkaVariables("MQTT_HTTP_APACHE_KAFKA_LOGGER_PATH").get("value").toString().equals("")) {
			/* Here you can choice the Absolute File */
	    	File file = new File (mqttHTTPApacheKafkaVariableServices.getMQTTHTTPApacheKafkaVariables("MQTT_HTTP_APACHE_KAFKA_LOGGER_PATH").get("value").toString());
	    	/* Running Local Function */
	        setMQTTHTTPApacheKafkaLoggerWriteDataInFile (file,errorMode,errorMessage);
		} else {
			/* Setting variables for install jar folder path */
			String jarFile = null;
			String jarDirectory = null;
			int cutFileSeperator = 0;
			int cutSemicolon = -1;
			// Take the class path, cut it at its last file separator, then keep what follows the
			// last ';', which leaves the folder of the last entry. Example: "lib;app/mapper.jar"
			// with "/" gives "app". The absolute form keeps a separator when the jar is started
			// from its own folder.
			jarFile = new File(System.getProperty("java.class.path")).getAbsolutePath();
			cutFileSeperator = jarFile.lastIndexOf(System.getProperty("file.separator"));
			jarDirectory = jarFile.substring(0,cutFileSeperator);
			cutSemicolon = jarDirectory.lastIndexOf(';');
			jarDirectory = jarDirectory.substring(cutSemicolon+1,jarDirectory.length());
	    	File file;
			file = new File (jarDirectory+System.getProperty("file.separator")+"/Micro_Services/KafkaMapperLog.log");
			if (file.exists() && !file.isDirectory()) {
				getMQTTHTTPApacheKafkaLoggerTakeDecision(file,errorMode,errorMessage);
			} else {
				file = new File ("../Micro_Services/KafkaMapperLog.log");
			    getMQTTHTTPApacheKafkaLoggerTakeDecision(file,errorMode,errorMessage);
			}
		}
    }
    /* Take decision about the MQTT-HTTP-APACHE KAFKA Log */
    protected static void getMQTTHTTPApacheKafkaLoggerTakeDecision(File file,String errorMode,String errorMessage) throws IOException {
    	// An existing regular file is written at once; anything else is created first.
    	if (file.exists() && !file.isDirectory()) {
    		/* Running Local Function */
    		setMQTTHTTPApacheKafkaLoggerWriteDataInFile(file,errorMode,errorMessage);
        } else {
        	/* To create the File in a System */
    		file.createNewFile();
    		// The result of createNewFile is not used; this second check decides whether writing
    		// can go ahead.
    		if (file.exists() && !file.isDirectory()) {
    			/* Running Local Function */
        		setMQTTHTTPApacheKafkaLoggerWriteDataInFile(file,errorMode,errorMessage);
    		} else {
    			System.err.println("Please, select a valid 'MQTT_HTTP_APACHE_KAFKA_LOGGER_PATH' inside the config file.");
    		}
    	}
    }
    /* Write data in file */
    protected static synchronized void setMQTTHTTPApacheKafkaLoggerWriteDataInFile(File file,String errorMode,String errorMessage) throws IOException {
    	/* You can use fileHandler to write info inside the file */
        fileHandler = new FileHandler(file.getAbsolutePath(),true);
        /* You can use logger to write in file on a specific error */
        logger.setLevel(Level.ALL);
        logger.addHandler(fileHandler);
        /* To write in simple text format */
        fileHandler.setFormatter(formatter);
        // Modes are compared case-sensitively, and a null mode throws. Any other mode logs a fixed
        // message instead of errorMessage.
        if (errorMode.equals("error")) {
        	logger.severe(errorMessage);
        } else if (errorMode.equals("information")) {
        	logger.info(errorMessage);
        } else if (errorMode.equals("configuration")) {
        	logger.config(errorMessage);
        } else {
        	logger.severe("Error by Error creation. Unknown Error Mode.");
        }
        // Closing releases the file and its lock, so the next call can open it again in append
        // mode, and removing it keeps the logger from holding every closed handler.
        fileHandler.close();
        logger.removeHandler(fileHandler);
    }
}
