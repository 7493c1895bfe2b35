// Stand-in for the maker's base library: an empty base class.
package com.genius.server.base.helper;

public class SysHP {
}
