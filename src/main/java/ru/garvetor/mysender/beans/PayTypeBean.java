package ru.garvetor.mysender.beans;

/**
 * One payment option from the server. GOOGLE and SMS are the known type values.
 */
public class PayTypeBean {

	private String type;            // тип
	private String title;           // заголовок для отображения пользователю
	private String external_text;
	private String external_url;    // ссылка на товар
	private String external_id;     // id товара
	
	public static final String GOOGLE = "google";
	public static final String SMS = "sms";
	
	/**
	 * Placeholder in the external URL that is replaced with the user's phone number.
	 */
	public static final String PHONENUMBER = "[phonenumber]";
	
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getExternalText() {
		return external_text;
	}
	public void setExternalText(String external_text) {
		this.external_text = external_text;
	}
	public String getExternalUrl() {
		return external_url;
	}
	public void setExternalUrl(String external_url) {
		this.external_url = external_url;
	}
	public String getExternalId() {
		return external_id;
	}
	public void setExternalId(String external_id) {
		this.external_id = external_id;
	}
	
	
}
