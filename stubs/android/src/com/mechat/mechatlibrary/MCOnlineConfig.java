// Stand-in for the MeChat customer-chat SDK (not served by any registry): conversation options.
package com.mechat.mechatlibrary;

public class MCOnlineConfig {
}
