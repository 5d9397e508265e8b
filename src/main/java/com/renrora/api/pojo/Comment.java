/*
 * An API comment; only its id has a getter, which gives "" when absent.
 */
package com.renrora.api.pojo;

public class Comment extends Pojo {

	public String getId() { return get("id"); }
}
