// Stand-in for the skin manager's attribute kinds.
package com.skin.manager.attr;

public enum AttrType {
    BACKGROUD, TEXT_COLOR
}
