// Stand-in for the streaming server's host port list (the server can't be had here).
package com.wowza.wms.vhost;

import java.util.ArrayList;

public class HostPortList extends ArrayList<HostPort> {
}
