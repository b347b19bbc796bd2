/*
 * Member profile model on top of BasicMember: email, authentication flags, recent app and login
 * dates, an extra JSON object, options and a registration path, mostly with getters only. clone
 * builds a fresh Member and fills it by reflection, copying each declared field of Member and then
 * of BasicMember. Date fields get new instances, so changing a clone's date leaves the source
 * unchanged. extraInfos is handed over by reference instead.
 */
package com.brareno.core.model;

import com.google.gson.JsonObject;
import com.brareno.core.internal.model.OptionProfile;
import com.brareno.core.internal.util.PPLog;

import java.lang.reflect.Field;
import java.util.Date;

public class Member extends BasicMember implements Cloneable {
	private static final long serialVersionUID = 8787167787090486601L;

	private String email;
	
	private YN isEmailAuth;

	private int recentAppId;

	private Date lastMsgDt;

	private YN adultAuthYn;
	
	private String recentAppTitle;
	
	private Date recentLoginDt;

	private Date adultAuthDt;

	private String feeling;
	
	private JsonObject extraInfos;
	
	private YN anonymousYn;

    private String friendAcceptCd;
    
    private OptionProfile options;
    
    private String regPath;
    
	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public YN getIsEmailAuth() {
		return isEmailAuth;
	}

	public int getRecentAppId() {
		return recentAppId;
	}

	public String getRecentAppTitle() {
		return recentAppTitle;
	}

	public Date getLastMsgDt() {
		return lastMsgDt;
	}

	public YN getAdultAuthYn() {
		return adultAuthYn;
	}
	
	public void setAdultAuthYn(YN adultAuthYn) {
		this.adultAuthYn = adultAuthYn;
	}
	
	public Date getRecentLoginDt() {
		return recentLoginDt;
	}

	public Date getAdultAuthDt() {
		return adultAuthDt;
	}

	public String getFeeling() {
		return feeling;
	}

	public void setFeeling(String feeling) {
		this.feeling = feeling;
	}

	public JsonObject getExtraInfos() {
		return extraInfos;
	}
	
	public void setExtraInfos(JsonObject extraInfos) {
		this.extraInfos = extraInfos;
	}
	
	public YN getAnonymousYn() {
		return anonymousYn;
	}
	
    public OptionProfile getOptions() {
        return options;
    }
    
    public String getRegPath() {
        return regPath;
    }


	/**
	 * Lists only the fields declared in Member; values held in BasicMember do not appear.
	 */
	@Override
	public String toString() {
		return "Member [email=" + email + ", isEmailAuth=" + isEmailAuth + ", recentAppId=" + recentAppId + ", lastMsgDt=" + lastMsgDt + ", adultAuthYn=" + adultAuthYn
				+ ", recentAppTitle=" + recentAppTitle + ", recentLoginDt=" + recentLoginDt + ", adultAuthDt=" + adultAuthDt + ", feeling=" + feeling + ", extraInfos=" + extraInfos
				+ ", anonymousYn=" + anonymousYn + ", friendAcceptCd=" + friendAcceptCd + ", options=" + options + ", regPath=" + regPath + "]";
	}
	
	@Override
	public Member clone(){
		// Starts from the no-arg constructor rather than super.clone(), so every value in the copy
		// comes from the assignments below.
		Member clone = new Member();
		
		if(this.extraInfos != null){
			// copyFields skips extraInfos, so it is set here; both objects then share the same
			// JsonObject, and edits through one are visible through the other.
			clone.extraInfos = this.extraInfos;
		}
		
		// getDeclaredFields returns only a class's own fields, so BasicMember is walked separately
		// to pick up the inherited values.
		copyFields(Member.class, clone);
		copyFields(BasicMember.class, clone);
		
		return clone;
	}
	
	// Copies the declared fields of the given class into the clone; Date values are copied as new instances
	private void copyFields(Class clazz, Member clone) {		
        for(Field field : clazz.getDeclaredFields()){
        	// serialVersionUID is static final and belongs to the class, so setting it on the
        	// clone is neither needed nor allowed.
        	if(!field.getName().equals("extraInfos") && !field.getName().equals("serialVersionUID")){
	        	try {
	        		if(field.getType().equals(Date.class) && field.get(this) != null){
	        			field.set(clone, new Date(((Date)field.get(this)).getTime()));
					} else {
	        			field.set(clone, field.get(this));
					}
				} catch (Exception e) {
					// A field that cannot be copied is logged and left at its default in the
					// clone, and the loop goes on to the next field.
					PPLog.w("pplus", "set member field in clone failed:", e);
				}
				
        	}
        }
		
	}
}
