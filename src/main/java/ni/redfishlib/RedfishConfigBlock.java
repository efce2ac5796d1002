package ni.redfishlib;

import java.util.LinkedHashMap;

/**
 * One request to a device and what to read from its JSON answer. The property names are also the
 * JSON names of a block in the config files.
 * <ul>
 * <li>readAction: the HTTP method; nodeURI: the path requested, where {id} stands for the target;
 * typeName: what the block reads, for messages.</li>
 * <li>childList: the path of the array in the answer whose elements are the items; empty means the
 * answer is the one item. childFilterList: a rule (see {@link RedfishSpiderEngine#parseFilter})
 * an item must pass.</li>
 * <li>values: each key of the built node and the path of its value in the item; valuesFilter: a
 * rule the built node must pass.</li>
 * </ul>
 * A path is field names joined by '/', an array index being a number (a JSON Pointer without its
 * leading '/').
 */
public class RedfishConfigBlock {
	private String readAction = "GET";
	private String nodeURI;
	private String typeName = "";
	private String childList = "";
	private String childFilterList = "";
	private String valuesFilter = "";
	private LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();

	public String getReadAction() {
		return readAction;
	}

	public void setReadAction(String readAction) {
		this.readAction = readAction;
	}

	public String getNodeURI() {
		return nodeURI;
	}

	public void setNodeURI(String nodeURI) {
		this.nodeURI = nodeURI;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public String getChildList() {
		return childList;
	}

	public void setChildList(String childList) {
		this.childList = childList;
	}

	public String getChildFilterList() {
		return childFilterList;
	}

	public void setChildFilterList(String childFilterList) {
		this.childFilterList = childFilterList;
	}

	public String getValuesFilter() {
		return valuesFilter;
	}

	public void setValuesFilter(String valuesFilter) {
		this.valuesFilter = valuesFilter;
	}

	public LinkedHashMap<String, String> getValues() {
		return values;
	}

	public void setValues(LinkedHashMap<String, String> values) {
		this.values = values;
	}
}
