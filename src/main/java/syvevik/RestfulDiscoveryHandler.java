/*
 * Drives discovery as a two-step callback chain. The first event reports whether the Redfish root
 * was reached. On success, one GET per configured URI is issued with this same object as the reply
 * handler. Replies are merged into the caller's savedProperties map, and an atomic counter decides
 * when to report completion to the wrapped callback. Failures from the first step are passed to
 * that callback unchanged.
 */
package syvevik;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import ni.redfishlib.RedfishConfigBlock;
import ni.redfishlib.RedfishContext;

public class RestfulDiscoveryHandler implements NodeCommEventHandler{

	//value of phase
	//0 for the redfish root access result
	//1 for the results of the customized property requests

	private final NodeCommEventHandler callback;
	private final RedfishContext context;
	/**
	 * Volatile so that a reply handled on another thread reads the updated phase.
	 */
	private volatile int phase;
	private AtomicInteger requestCount;
	/**
	 * Caller-owned map; each reply's field names and text values are put here, and later replies
	 * overwrite earlier keys.
	 */
	private Map<String, String> savedProperties;
	
	RestfulDiscoveryHandler(NodeCommEventHandler cb, RedfishContext ct, Map<String, String> saved){
		requestCount = new AtomicInteger();
		this.callback = cb;
		this.context = ct;
		this.phase = 0;
		this.savedProperties = saved;
	}
	
	@Override
	public int handleEvent(Object result, Throwable e) {
		switch(phase){
			case 0:{
				// Errors, null and any non-Boolean result are forwarded to the callback as they
				// are.
				if(e != null || result == null || !(result instanceof Boolean)){
					callback.handleEvent(result, e);
					break;
				}
				if((Boolean)result){
					// Phase moves to 1 before any request goes out, so replies that arrive while
					// the loop is still sending are handled as phase 1.
					phase++;
					boolean somethingSendout = false;
					// One count is held until every request is sent, so early replies cannot reach zero.
					requestCount.set(1);
					Map<String, LinkedHashMap<String, String>> properties = RestfulDiscoveryConfig.getRedfishProperties();
					for(Map.Entry<String, LinkedHashMap<String, String>> entry: properties.entrySet()){
						RedfishConfigBlock configBlock = generateRedfishConfigBlock("DISCOVERY",entry.getKey(),"",entry.getValue());
						if(configBlock != null){
							requestCount.incrementAndGet();
							context.getCustomizedData(this, configBlock);
							somethingSendout = true;
						}
					}
					if(!somethingSendout){
						callback.handleEvent(null,new PluginOperationFailedException("Redfish root access failed"));
					}
					else if(requestCount.decrementAndGet() == 0){
						callback.handleEvent(true, null);
					}
				}
				else{
					callback.handleEvent(result, e);
				}
				break;
			}
			case 1:{
				// Failed responses also count down. The callback fires once, when every request
				// is sent and the last reply has arrived, even if some requests failed.
				int count = requestCount.decrementAndGet();
				if(e == null && result != null){
					@SuppressWarnings("unchecked")
					List<ObjectNode> items = (List<ObjectNode>) result;
					for(ObjectNode i: items){
						Iterator<Map.Entry<String, JsonNode>> entry = i.fields();
						while(entry.hasNext()){
							Map.Entry<String, JsonNode> cur = entry.next();
							// Every field of every returned object is copied, keyed by field name
							// alone, so equal names read from different URIs overwrite one
							// another.
							savedProperties.put(cur.getKey(), cur.getValue().asText());
						}
					}
				}
				if(count == 0){
					callback.handleEvent(true, null);
				}
				break;
			}
		}
		return 0;
	}
	
	/**
	 * Builds a GET block for one URI with the given field map and empty child and filter settings;
	 * it returns null only when uriFirst is null, and uriSecond is not used.
	 */
	private RedfishConfigBlock generateRedfishConfigBlock(String typeName, String uriFirst, String uriSecond, LinkedHashMap<String, String> values){
		RedfishConfigBlock ret = new RedfishConfigBlock();
		ret.setReadAction("GET");
		if(uriFirst != null){
			ret.setNodeURI(uriFirst);
			ret.setTypeName(typeName);
			ret.setChildList("");
			ret.setChildFilterList("");
			ret.setValuesFilter("");
			ret.setValues(values);
		}
		else{
			return null;
		}
		return ret;
	}
}
