/*
 * Chat message model that the binding layer fills from replies, and that also builds request body
 * text by hand. getPropertyClass maps FriendTypeId, GroupId, Content and Remark onto the public
 * fields, and ChatResponse names that mapping by the class's simple name. toGroup and toString
 * write a Body member whose value is a JSON string holding a JSON object, and quoted escapes each
 * value twice so it fits that nesting.
 */
package com.evsarix.model.resources;

import com.evsarix.http.binding.Resource;
import com.evsarix.http.binding.ResourceClass;
import com.evsarix.http.binding.StringProperty;
import com.evsarix.http.parse.ObjectBodyParser;

import java.util.HashMap;

import org.json.JSONObject;

public class Chat extends BaseProperty {

	private static final long serialVersionUID = 5324234324532L;

	public String friendTypeId;

	public String groupId;
	
	public String content;

	public String remark;

	private static final String FRIEND_TYPE_ID = "FriendTypeId";

	private static final String GROUP_ID = "GroupId";

	private static final String CONTENT = "Content";

	private static final String REMARK = "Remark";
	
	public Chat(){}
	
	/**
	 * Sets only groupId and content, the two fields toGroup sends.
	 */
	public Chat(String groupId,String content){
		this.groupId = groupId;
		this.content = content;
	}
	
	/**
	 * Sets only content, the one field toString sends.
	 */
	public Chat(String content){
		this.content = content;
	}
	
	public static class ChatResponse extends ObjectBodyParser {
		
		@Override
		protected String getRootKlassName() {
			// "Chat" matches the name given to the ResourceClass in getPropertyClass, since both
			// come from getSimpleName.
			return Chat.class.getSimpleName();
		}
	}

	// Maps the server's field names to the fields of this class.
	public static final ResourceClass getPropertyClass() {
		final ResourceClass resourceClass = new ResourceClass(Chat.class,Chat.class.getSimpleName()) {

			@Override
			public Resource createInstance() {
				return new Chat();
			}
		};

		// Like the Activity_ mapping, each key casts the Resource to Chat, so these accessors work
		// only on Chat instances.
		HashMap properties = resourceClass.properties;

		properties.put(FRIEND_TYPE_ID, new StringProperty(FRIEND_TYPE_ID) {

			@Override
			public String getString(Resource resource) {
				return ((Chat) resource).friendTypeId;
			}

			@Override
			public void setString(Resource resource, String value) {
				((Chat) resource).friendTypeId = value;
			}
		});
		
		properties.put(GROUP_ID, new StringProperty(GROUP_ID) {

			@Override
			public String getString(Resource resource) {
				return ((Chat) resource).groupId;
			}

			@Override
			public void setString(Resource resource, String value) {
				((Chat) resource).groupId = value;
			}
		});
		
		properties.put(CONTENT, new StringProperty(CONTENT) {

			@Override
			public String getString(Resource resource) {
				return ((Chat) resource).content;
			}

			@Override
			public void setString(Resource resource, String value) {
				((Chat) resource).content = value;
			}
		});
		
		properties.put(REMARK, new StringProperty(REMARK) {

			@Override
			public String getString(Resource resource) {
				return ((Chat) resource).remark;
			}

			@Override
			public void setString(Resource resource, String value) {
				((Chat) resource).remark = value;
			}
		});
		return resourceClass;
	}
	
	public String toGroup(){
		StringBuffer sb = new StringBuffer("");
		// The text starts with the Body key and no opening brace but ends with a closing one, so
		// the caller writes the outer opening brace and any earlier members.
		sb.append("\"Body\"").append(":").append("\"{");
		sb.append("\\\"").append(GROUP_ID).append("\\\"").append(":").append(quoted(groupId)).append(",");
		sb.append("\\\"").append(CONTENT).append("\\\"").append(":").append(quoted(content));
		// The characters }" close the inner object and then the string around it; the } on the
		// next line closes the outer object.
		sb.append("}\"");
		sb.append("}");
		return sb.toString();
	}
	
	@Override
	public String toString(){
		// Same layout as toGroup but with Content only. Content hi, for example, gives
		// "Body":"{\"Content\":\"hi\"}"}.
		StringBuffer sb = new StringBuffer("");
		sb.append("\"Body\"").append(":").append("\"{");
		sb.append("\\\"").append(CONTENT).append("\\\"").append(":").append(quoted(content));
		sb.append("}\"");
		sb.append("}");
		return sb.toString();
	}

	// Body is a JSON string holding a JSON object, so a value is quoted for the object and then
	// escaped again for the string around it.
	private static String quoted(String value) {
		// For ab, the first quote gives "ab", the second gives "\"ab\"", and the substring drops
		// the outer pair, leaving \"ab\" ready to sit inside the Body string.
		String twice = JSONObject.quote(JSONObject.quote(value));
		return twice.substring(1, twice.length() - 1);
	}
}
