/*
 * Serializable holder for one entry's icon, name, description, link and count.
 */
package com.zallemex.news.jiecaonews.pojo;

import java.io.Serializable;

public class ItemInfo implements Serializable {

	public String icon;
	public String name;
	public String desc;
	public String url;
	public int count;
}
