/*
 * Rectangle on a page, given by nullable Integer left, top, right and bottom edges plus a page, an
 * orientation and a metadata string. Every field has both a setter and a fluent method returning
 * this, so a Position can be built as new Position().page(1).left(10).top(20). equals, hashCode
 * and toString all cover the same seven fields.
 */
package com.valnomex.esigna.mobile.crypto.apirest.model;

public class Position {

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		// An exact class match is required, so a subclass instance never equals a Position.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}

		Position position = (Position) obj;
		// The fields are boxed Integers, so they are compared through ObjectsHelper.nsequals
		// rather than ==, which on boxed values would test identity instead of value.
		return ObjectsHelper.nsequals(left, position.left)
				&& ObjectsHelper.nsequals(top, position.top)
				&& ObjectsHelper.nsequals(right, position.right)
				&&  ObjectsHelper.nsequals(bottom, position.bottom)
				&&  ObjectsHelper.nsequals(page, position.page)
				&&  ObjectsHelper.nsequals(orientation, position.orientation)
				&&  ObjectsHelper.nsequals(metadata, position.metadata);
	}

	/**
	 * Every field defaults to null, which toString prints as the text null, so an unset edge stays
	 * distinct from a zero coordinate.
	 */
	private Integer left = null;

	private Integer top = null;

	private Integer right = null;

	private Integer bottom = null;

	private Integer page = null;

	private Integer orientation = null;

	private String metadata = null;

	/**
	 * Example: a Position with only page 1 set prints page: 1 and null for the other six fields,
	 * each on its own line inside the class Position block.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("class Position {\n");

		sb.append("    left: ").append(toIndentedString(left)).append("\n");
		sb.append("    top: ").append(toIndentedString(top)).append("\n");
		sb.append("    right: ").append(toIndentedString(right)).append("\n");
		sb.append("    bottom: ").append(toIndentedString(bottom)).append("\n");
		sb.append("    page: ").append(toIndentedString(page)).append("\n");
		sb.append("    orientation: ").append(toIndentedString(orientation)).append("\n");
		sb.append("    metadata: ").append(toIndentedString(metadata)).append("\n");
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

	public Position bottom(Integer bottom) {
		this.bottom = bottom;
		return this;
	}

	public Integer getBottom() {
		return bottom;
	}

	public Integer getLeft() {
		return left;
	}

	public String getMetadata() {
		return metadata;
	}

	public Integer getOrientation() {
		return orientation;
	}

	public Integer getPage() {
		return page;
	}

	public Integer getRight() {
		return right;
	}

	public Integer getTop() {
		return top;
	}

	@Override
	public int hashCode() {
		// Hashes the same seven fields that equals compares; adding a field to one without the
		// other would break the rule that equal objects share a hash.
		return ObjectsHelper.hash(left, top, right, bottom, page, orientation, metadata);
	}

	public Position left(Integer left) {
		this.left = left;
		return this;
	}

	public Position metadata(String metadata) {
		this.metadata = metadata;
		return this;
	}

	public Position orientation(Integer orientation) {
		this.orientation = orientation;
		return this;
	}

	public Position page(Integer page) {
		this.page = page;
		return this;
	}

	public Position right(Integer right) {
		this.right = right;
		return this;
	}

	public void setBottom(Integer bottom) {
		this.bottom = bottom;
	}

	public void setLeft(Integer left) {
		this.left = left;
	}

	public void setMetadata(String metadata) {
		this.metadata = metadata;
	}

	public void setOrientation(Integer orientation) {
		this.orientation = orientation;
	}

	public void setPage(Integer page) {
		this.page = page;
	}

	public void setRight(Integer right) {
		this.right = right;
	}

	public void setTop(Integer top) {
		this.top = top;
	}

	public Position top(Integer top) {
		this.top = top;
		return this;
	}

}
