/*
 * Gson-mapped credential payload whose four string fields use the JSON keys user, password,
 * symmetricKey and nonce. All four start null and are set through plain setters.
 */
package com.valnomex.esigna.mobile.crypto.apirest.model;

import com.google.gson.annotations.SerializedName;

public class Auth {

	@SerializedName("user")
	private String user = null;

	@SerializedName("password")
	private String password = null;

	@SerializedName("symmetricKey")
	private String symmetricKey = null;

	@SerializedName("nonce")
	private String nonce = null;

	/**
	 * Prints every field value, password and symmetricKey included, one per line inside a class
	 * Auth block.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("class Auth {\n");

		sb.append("    user: ").append(toIndentedString(user)).append("\n");
		sb.append("    password: ").append(toIndentedString(password)).append("\n");
		sb.append("    symmetricKey: ").append(toIndentedString(symmetricKey)).append("\n");
		sb.append("    nonce: ").append(toIndentedString(nonce)).append("\n");
		sb.append("}");
		return sb.toString();
	}

	/**
	 * Convert the given object to string with each line indented by 4 spaces (except
	 * the first line).
	 */
	private String toIndentedString(Object o) {
		// Example: the value a\nb comes back as a, a newline, four spaces, then b, so nested
		// multi-line values stay aligned under their label.
		if (o == null) {
			return "null";
		}
		return o.toString().replace("\n", "\n    ");
	}

	public String getNonce() {
		return nonce;
	}

	public String getPassword() {
		return password;
	}

	public String getSymmetricKey() {
		return symmetricKey;
	}

	public String getUser() {
		return user;
	}

	public void setNonce(String nonce) {
		this.nonce = nonce;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setSymmetricKey(String symmetricKey) {
		this.symmetricKey = symmetricKey;
	}

	public void setUser(String user) {
		this.user = user;
	}
}
