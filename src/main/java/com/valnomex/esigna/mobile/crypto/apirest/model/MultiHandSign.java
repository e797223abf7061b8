/*
 * Gson-mapped signature placement holding a list of Position entries, a GdocInfo and an image
 * string. Besides setters it offers fluent methods that return this, so calls chain, for example
 * new MultiHandSign().addPositionsItem(p).image(s). equals and hashCode both use all three fields
 * through ObjectsHelper. toString renders nested objects with their inner lines indented.
 */
package com.valnomex.esigna.mobile.crypto.apirest.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class MultiHandSign {

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}

		MultiHandSign multiHandSign = (MultiHandSign) obj;
		return ObjectsHelper.nsequals(positions, multiHandSign.positions)
				&& ObjectsHelper.nsequals(gdocInfo, multiHandSign.gdocInfo)
				&&  ObjectsHelper.nsequals(image, multiHandSign.image);
	}

	@SerializedName("positions")
	private List<Position> positions = new ArrayList<Position>();

	@SerializedName("gdocInfo")
	private GdocInfo gdocInfo = null;

	@SerializedName("image")
	private String image = null;

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("class MultiHandSign {\n");

		// The list prints using each Position's multi-line toString, and toIndentedString shifts
		// those inner lines four more spaces to the right.
		sb.append("    positions: ").append(toIndentedString(positions)).append("\n");
		sb.append("    gdocInfo: ").append(toIndentedString(gdocInfo)).append("\n");
		sb.append("    image: ").append(toIndentedString(image)).append("\n");
		sb.append("}");
		return sb.toString();
	}

	/**
	 * Convert the given object to string with each line indented by 4 spaces (except
	 * the first line).
	 */
	private String toIndentedString(Object o) {
		if (o == null) {
			return "null";
		}
		return o.toString().replace("\n", "\n    ");
	}

	/**
	 * Appends to whatever list is currently held, including one supplied through positions or
	 * setPositions; if that list is unmodifiable, the add is rejected.
	 */
	public MultiHandSign addPositionsItem(Position positionsItem) {
		this.positions.add(positionsItem);
		return this;
	}

	public MultiHandSign gdocInfo(GdocInfo gdocInfo) {
		this.gdocInfo = gdocInfo;
		return this;
	}

	public GdocInfo getGdocInfo() {
		return gdocInfo;
	}

	public String getImage() {
		return image;
	}

	public List<Position> getPositions() {
		return positions;
	}

	@Override
	public int hashCode() {
		return ObjectsHelper.hash(positions, gdocInfo, image);
	}

	public MultiHandSign image(String image) {
		this.image = image;
		return this;
	}

	/**
	 * Replaces the list reference without copying, so the caller's list becomes this object's
	 * list.
	 */
	public MultiHandSign positions(List<Position> positions) {
		this.positions = positions;
		return this;
	}

	public void setGdocInfo(GdocInfo gdocInfo) {
		this.gdocInfo = gdocInfo;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public void setPositions(List<Position> positions) {
		this.positions = positions;
	}
}
