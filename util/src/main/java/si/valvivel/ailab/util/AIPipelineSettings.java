/*
 * Loads one pipeline XML configuration into memory and answers queries for the single application
 * named at construction. The constructor first reads root attributes shared by all applications.
 * It then builds one AppParams per service element, holding input queues keyed by service name,
 * lists of output queues, an optional error queue and free-form name/value params. Every
 * app-dependent getter looks up the application name given to the constructor; if that name has no
 * entry, it logs an error and returns null, false or the caller's default. A parse failure leaves
 * the remaining fields unset.
 */
package si.valvivel.ailab.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class AIPipelineSettings {
	static final Logger logger = LogManager.getLogger(AIPipelineSettings.class.getName());
	public static final String DEFAULT_SERVICE="DEFAULT";

	/**
	 * Resolves the config as <root>/conf/pipeline.xml and uses root itself as the base for
	 * relative repository and stats paths.
	 */
	public static AIPipelineSettings getSettings(String root, String app, String pipeline) {
		return new AIPipelineSettings(new File(new File(root, "conf"), "pipeline.xml"),
				new File(root), app, pipeline);
	}

	/**
	 * Class for storing MQ connection params. 
	 */
	public static class QueueParams {
		String id;
		String service;
		int sessions;
		String brokerUrl;
		boolean persistentMessages;
		ArrayList<String> allowLang=new ArrayList<>();
		ArrayList<String> denyLang=new ArrayList<>();
		/**
		 * Not a constructor argument: the constructor derives it from the broker URL.
		 */
		boolean sendBlob=false;
		
		public QueueParams(String _id, String _service, int _sessions, boolean _persistentMessages, String _brokerUrl) {
			id = _id;
			service = _service;
			sessions = _sessions;
			persistentMessages=_persistentMessages;
			brokerUrl = _brokerUrl;
			// Blob mode is switched on whenever the broker URL carries the blob upload URL option;
			// brokerUrl must be non-null here, which holds for the getAttribute strings passed in
			// this file.
			if(brokerUrl.contains("jms.blobTransferPolicy.defaultUploadUrl"))
				sendBlob=true;
			
		}
		public String getId() {
			return id;
		}
		public boolean doSendBlob() {
			return sendBlob;
		}
		public String getService() {
			return service;
		}
		public int getSessions() {
			return sessions;
		}
		public boolean getPersistentMessages() {
			return persistentMessages;
		}
		public String getBrokerUrl() {
			return brokerUrl;
		}
		
		/*
		 * Check if language is allowed by "queue" settings
		 */
		public boolean isLang(String s) {
			if(s==null || s.equals(""))
				return true; // no language given
			// With both lists empty the queue accepts every language.
			if(denyLang.size()==0 && allowLang.size()==0)
				return true;
			// When any deny entry exists the allow list is ignored: deny [eng] plus allow [slv]
			// accepts "deu" and rejects only "eng".
			if(denyLang.size()!=0)
				return !denyLang.contains(s);
			if(allowLang.contains(s))
				return true; 
			// Only allow entries remain at this point, so a language missing from them is
			// rejected.
			return false;
		}
		
		@Override
		public String toString() {
			// Example: id "q1", service "geo" and allow [eng] give "q1/geo allow: [eng]"; the
			// DEFAULT service name is left out.
			String s=id;
			if(!service.equals(DEFAULT_SERVICE))
				s+="/"+service;
			if(allowLang.size()!=0)
				s+=" allow: "+allowLang.toString();
			if(denyLang.size()!=0)
				s+=" deny: "+denyLang.toString();
			return s;
		}
	}
	
	private class AppParams {
		String id;
		boolean autostart;
		/**
		 * Keyed by the in element's service attribute; a second in element with the same service
		 * replaces the first.
		 */
		Map<String, QueueParams> serviceInQueue = new HashMap<String,QueueParams>();
		/**
		 * One service may fan out to several output queues, kept in document order.
		 */
		Map<String, ArrayList<QueueParams>> outQueues = new HashMap<String,ArrayList<QueueParams>>();
		/**
		 * Stays null unless the service element contains exactly one err element.
		 */
		QueueParams errQueue = null;
		Map<String, String> params=new HashMap<String,String>();
		
		AppParams(String _id, boolean _autostart) {
			id = _id;
			autostart=_autostart;
		}
	}
	/**
	 * Keyed by service id; a repeated id replaces the earlier entry.
	 */
	Map<String, AppParams> apps = new HashMap<String,AppParams>();
	
	/**
	 * Values for languagesMode, chosen from the first token of the root languages attribute.
	 */
	public static final int LANG_ALLOW=0;
	public static final int LANG_DENY=1;
	public static final int LANG_ALL=2;
	
	// parameters, common to all apps
	File tomcatRoot;
	String defaultBrokerUrl;
	File repository;
	File stats;

	boolean defaultAutostart;
	int clusterWindow;
	int itemsWindow;
	/**
	 * Name of the application that every app-dependent getter looks up in apps.
	 */
	String appNameDefault;
	
	boolean defaultPersistentMessages=true;
	boolean wiki=false;
	
	/**
	 * Stays LANG_ALLOW when the mode token is none of allow, deny or all.
	 */
	int languagesMode=LANG_ALLOW;
	Set<String> languages;
	
	String enrycherFormat="enrycher";
	
	public AIPipelineSettings(File f, File _root, String app, String pipeline) {
		try {
			logger.info("Init settings for pipeline {}, app {} from {}",pipeline, app, f.getAbsolutePath());
			tomcatRoot = _root;
			appNameDefault=app;
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setXIncludeAware(false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			// An unreadable file or malformed XML jumps to the catch below, leaving the settings
			// partly filled.
			Document doc = db.parse(new FileInputStream(f));
			Element root = doc.getDocumentElement();

			// getAttribute returns an empty string for a missing attribute, so absent values
			// arrive as "" rather than null.
			defaultBrokerUrl = root.getAttribute("broker");
			String repo = root.getAttribute("repository");
			
			// A value containing a backslash is used as a path on its own; anything else is placed
			// under <root>/webapps, so "repo" becomes <root>/webapps/repo.
			if (repo.contains("\\"))
				repository = new File(repo);
			else
				repository = new File(new File(tomcatRoot, "webapps"), repo);
			
			// Only the exact text "true" enables wiki; a missing attribute gives "" and so false.
			String sWiki = root.getAttribute("wiki");
			if (sWiki != null)
				wiki = sWiki.equals("true");
			
			String statsParam = root.getAttribute("stats");
			if (statsParam.contains("\\")) {
				stats = new File(statsParam);
			} else {
				stats = new File(new File(tomcatRoot, "webapps"), statsParam);
			}
			String sPersistent = root.getAttribute("persistent");
			defaultPersistentMessages=true;
			// Only an explicit "false" turns persistence off; the value is copied into every queue
			// created below.
			if (sPersistent != null && sPersistent.equals("false"))
				defaultPersistentMessages = false;

			defaultAutostart=root.getAttribute("autostart").equals("true");
			
			// AIUtils.parseInteger receives 3 and 30 as the fallbacks for these window sizes.
			clusterWindow = AIUtils.parseInteger(root.getAttribute("clusterwindow"), 3);
			itemsWindow = AIUtils.parseInteger(root.getAttribute("itemswindow"), 30);
			String langsParam = root.getAttribute("languages");
			if (langsParam == null || langsParam.equals(""))
				langsParam = "allow;eng"; // default
			// Example: "deny;slv;hrv" gives mode LANG_DENY and languages {slv, hrv}, while "all"
			// alone gives LANG_ALL and an empty set.
			String[] langs = langsParam.split(";");
			String langMode = langs[0];
			switch (langMode) {
				case "allow":
					languagesMode = LANG_ALLOW;
					break;
				case "deny":
					languagesMode = LANG_DENY;
					break;
				case "all":
					languagesMode = LANG_ALL;
					break;
			}
			languages = new HashSet<String>();
			languages.addAll(Arrays.asList(langs).subList(1, langs.length));

			// default format for enrycher
			String ef = root.getAttribute("enrycherFormat");
			if (ef != null && !ef.equals(""))
				enrycherFormat = ef;
			
			// getElementsByTagName matches descendants at any depth in document order, so nested
			// service, in, out, err, lang and param elements are picked up as well.
			NodeList nl = root.getElementsByTagName("service");
			for (int i = 0; i < nl.getLength(); i++) {
				Element node = (Element) nl.item(i);
				String appId = node.getAttribute("id");
				// A service without its own autostart attribute inherits the root value; an empty
				// attribute counts as absent.
				boolean appAutostart=defaultAutostart;
				String sAutostart=node.getAttribute("autostart");
				if(sAutostart!=null && !sAutostart.equals(""))
					appAutostart=sAutostart.equals("true");
					
				AppParams appParams = new AppParams(appId, appAutostart);
				apps.put(appId, appParams);

				// handle "in" queues
				NodeList nlIn = node.getElementsByTagName("in");
				for (int j = 0; j < nlIn.getLength(); j++) {
					Element in = (Element) nlIn.item(j);
					String inService = in.getAttribute("service");
					if (inService == null || inService.equals(""))
						inService = DEFAULT_SERVICE;

					String id = in.getAttribute("id");
					String queueBrokerUrl = in.getAttribute("broker");
					// Queues without their own broker attribute use the root broker URL.
					if(queueBrokerUrl==null || queueBrokerUrl.equals(""))
						queueBrokerUrl=defaultBrokerUrl;
					// Input queues read their session count with a default of 1; output and error
					// queues are created with 1.
					int sessions = AIUtils.parseInteger(in.getAttribute("sessions"), 1);

					// Input queues get no language lists, so isLang accepts every language for
					// them.
					appParams.serviceInQueue.put(inService, new QueueParams(id, inService, sessions, defaultPersistentMessages, queueBrokerUrl));
				}

				// handle "out" queues
				NodeList nlOut = node.getElementsByTagName("out");
				for (int j = 0; j < nlOut.getLength(); j++) {
					Element out = (Element) nlOut.item(j);
					String outService = out.getAttribute("service");
					if (outService == null || outService.equals(""))
						outService = DEFAULT_SERVICE;
					
					String queue = out.getAttribute("id");
					String lang = out.getAttribute("lang"); // single-lang queue OR multi-lang queue
					String queueBrokerUrl = out.getAttribute("broker");
					if(queueBrokerUrl==null || queueBrokerUrl.equals(""))
						queueBrokerUrl=defaultBrokerUrl;
					QueueParams qp = new QueueParams(queue, outService, 1, defaultPersistentMessages, queueBrokerUrl);

					// Creates the per-service list on the first out element for that service.
					ArrayList<QueueParams> serviceQueues = appParams.outQueues.get(outService);
					if(serviceQueues==null) {
						serviceQueues=new ArrayList<>();
						appParams.outQueues.put(outService, serviceQueues);
					}
					
					serviceQueues.add(qp);
					// A lang attribute makes a single-language queue and skips any nested lang
					// elements.
					if (lang != null && !lang.equals("")) {
						qp.allowLang.add(lang);
					} else {
						// handle multi-lang queue
						NodeList nlLang = out.getElementsByTagName("lang");
						for (int k = 0; k < nlLang.getLength(); k++) {
							Element l = (Element) nlLang.item(k);
							String s = l.getAttribute("lang");
							String allow = l.getAttribute("allow");
							// Only allow="true" counts as allowing; any other or missing value
							// puts the language on the deny list.
							boolean bAllow = allow != null && allow.equals("true");
							if (bAllow)
								qp.allowLang.add(s);
							else
								qp.denyLang.add(s);
						}
					}
				}

				// handle "err" queue
				NodeList nlErr = node.getElementsByTagName("err");
				// Zero or several err elements leave errQueue null.
				if(nlErr.getLength()==1) {
					Element err = (Element) nlErr.item(0);
					String queue = err.getAttribute("id");
					String queueBrokerUrl = err.getAttribute("broker");
					if(queueBrokerUrl==null || queueBrokerUrl.equals(""))
						queueBrokerUrl=defaultBrokerUrl;
					appParams.errQueue = new QueueParams(queue, DEFAULT_SERVICE, 1, defaultPersistentMessages, queueBrokerUrl);
				}
				
				// read service params
				NodeList nlParam = node.getElementsByTagName("param");
				for (int j = 0; j < nlParam.getLength(); j++) {
					Element param = (Element) nlParam.item(j);
					String name = param.getAttribute("name");
					String value=param.getAttribute("value");
					// A repeated param name keeps the last value in document order.
					appParams.params.put(name, value);
				}
			}
		} catch (IOException | ParserConfigurationException | SAXException ioe) {
			// The error is logged, not rethrown, so callers receive an object whose fields may
			// still be null.
			logger.error("Error loading pipeline config", ioe);
		}
	}

	// application independent methods
	
	public String getDefaultBrokerUrl() {
		return defaultBrokerUrl;
	}
	
	public File getRepository() {
		return repository;
	}

	public boolean isWiki() {
		return wiki;
	}

	public File getStatsDir() {
		return stats;
	}

	/**
	 * Returns false, after logging, when the application is not configured.
	 */
	public boolean getAutostart() {
		AppParams appParams = apps.get(appNameDefault);
		if (appParams == null) {
			logger.error("Application {} is not defined.", appNameDefault);
			return false;
		}
		return appParams.autostart;
	}

	// application-dependent parameters
	
	public String getAppParam(String name, String valueDefault) {
		// Returns the stored text unchanged, including an empty value.
		String s=valueDefault;
		AppParams appParams = apps.get(appNameDefault);
		if (appParams == null) {
			logger.error("Application {} is not defined.", appNameDefault);
		} else {
			if(appParams.params.containsKey(name))
				s=appParams.params.get(name);
		}
		return s;
	}

	public int getAppParam(String name, int valueDefault) {
		int ret=valueDefault;
		AppParams appParams = apps.get(appNameDefault);
		if (appParams == null) {
			logger.error("Application {} is not defined.", appNameDefault);
		} else {
			if(appParams.params.containsKey(name)) {
				String s=appParams.params.get(name);
				// The caller's default is passed to AIUtils.parseInteger as its fallback.
				ret=AIUtils.parseInteger(s, valueDefault);
			}
		}
		return ret;
	}

	public long getAppParam(String name, long valueDefault) {
		long ret=valueDefault;
		AppParams appParams = apps.get(appNameDefault);
		if (appParams == null) {
			logger.error("Application {} is not defined.", appNameDefault);
		} else {
			if(appParams.params.containsKey(name)) {
				String s=appParams.params.get(name);
				ret=AIUtils.parseLong(s, valueDefault);
			}
		}
		return ret;
	}
	
	public boolean getAppParam(String name, boolean valueDefault) {
		boolean ret=valueDefault;
		AppParams appParams = apps.get(appNameDefault);
		if (appParams == null) {
			logger.error("Application {} is not defined.", appNameDefault);
		} else {
			if(appParams.params.containsKey(name)) {
				String s=appParams.params.get(name);
				// An empty value silently keeps the default; only exact "true" or "false" are
				// read, and anything else logs and keeps the default.
				if(s!=null && !s.equals(""))
				switch (s) {
					case "true": ret=true; break;
					case "false": ret=false; break;
					default:
						logger.error("Boolean application parameter {} format error: '{}'. Using default '{}'", name, s, valueDefault);
				}
			}
		}
		return ret;
	}	

	public double getAppParam(String name, double valueDefault) {
		double ret=valueDefault;
		AppParams appParams = apps.get(appNameDefault);
		if (appParams == null) {
			logger.error("Application {} is not defined.", appNameDefault);
		} else {
			if(appParams.params.containsKey(name)) {
				String s=appParams.params.get(name);
				ret=AIUtils.parseDouble(s, valueDefault);
			}
		}
		return ret;
	}	
	
	public int getClusterWindow() {
		return clusterWindow;
	}

	public int getItemsWindow() {
		return itemsWindow;
	}

	public int getLanguagesMode() {
		return languagesMode;
	}

	public Set<String> getLanguages() {
		// Returns the field itself, so changes made by a caller are seen by these settings.
		return languages;
	}

	public String getEnrycherFormat() {
		return enrycherFormat;
	}

	public QueueParams getInQueueName() {
		// In elements without a service attribute are stored under DEFAULT, so this reaches them.
		return getInQueueName(AIPipelineSettings.DEFAULT_SERVICE);
	}
	
	public QueueParams getInQueueName(String serviceName) {
		QueueParams qp = null;
		AppParams appParams = apps.get(appNameDefault);
		if (appParams == null) {
			logger.error("Application {} is not defined.", appNameDefault);
		} else {
			qp = appParams.serviceInQueue.get(serviceName);
			// The null is still returned after logging, so callers must check it.
			if (qp == null)
				logger.error("Pipeline in service {} for {} is not defined.", serviceName, appNameDefault);
		}
		return qp;
	}

	public QueueParams getErrQueueName() {
		QueueParams qp = null;
		AppParams appParams = apps.get(appNameDefault);
		if (appParams == null) {
			logger.error("Application {} is not defined.", appNameDefault);
		} else {
			qp = appParams.errQueue;
			if (qp == null)
				logger.error("Pipeline err queuefor {} is not defined.", appNameDefault);
		}
		return qp;
	}

	public ArrayList<QueueParams> getOutQueuesName() {
		return getOutQueuesName(AIPipelineSettings.DEFAULT_SERVICE);
	}

	public ArrayList<QueueParams> getOutQueuesName(String serviceName) {
		ArrayList<QueueParams> qp = null;
		AppParams appParams = apps.get(appNameDefault);
		if (appParams == null) {
			logger.error("Application {} is not defined.", appNameDefault);
		} else {
			// Returns the stored list itself, or null when the service has no out elements.
			qp = appParams.outQueues.get(serviceName);
			if (qp == null)
				logger.error("Pipeline out service {} for {} is not defined.", serviceName, appNameDefault);
		}
		return qp;
	}
}
