/*
 * Lists sub-codes for reachability failures, covering DNS, HTTP, proxy, PAC, background session,
 * connection, SSL, file I/O, cookie and SOCKS cases, each with a small integer and a readable
 * description. It implements Code, so an entry can be used wherever a Code is taken, through
 * value() and description(). Unlike the category code enums, the numbers are not offset into a
 * thousands block: they run without gaps from 1 to 55 in declaration order.
 */
package com.briridor.common.data.events.errorcategories

/**
 * The value is stored per entry rather than taken from the ordinal, though here each value equals
 * ordinal plus one; for example, DNS_HOST_NOT_FOUND has ordinal 0 and value 1.
 */
enum class ReachabilitySubErrorCode(val value: Int) : Code {
    /**
     * The DNS_ entries, values 1 and 2, cover name resolution; their descriptions start with
     * "DNS:".
     */
    DNS_HOST_NOT_FOUND(1),
    DNS_UNKNOWN_HOST(2),
    /**
     * Values 3 to 10 are HTTP-level failures, including two proxy cases at 9 and 10.
     */
    HTTP_AUTHENTICATION_TYPE_NOT_SUPPORTED(3),
    HTTP_BAD_CREDENTIALS(4),
    HTTP_CONNECTION_LOST(5),
    HTTP_PARSE_FAILURE(6),
    HTTP_REDIRECTION_LOOP(7),
    HTTP_BAD_URL(8),
    HTTP_PROXY_CONNECTION_FAILURE(9),
    HTTP_BAD_PROXY_CREDENTIALS(10),
    /**
     * The PAC_ entries, 11 and 12, get a "PAC:" description prefix.
     */
    PAC_FILE_ERROR(11),
    PAC_FILE_AUTH(12),
    /**
     * Values 13 and 14 are HTTPS proxy failures; their descriptions start with "HTTPS:".
     */
    HTTPS_PROXY_CONNECTION_ERROR(13),
    HTTPS_PROXY_FAILURE(14),
    /**
     * The background session entries, 15 and 16, and SOCKS_PROXY_ERROR (54) are the only ones
     * whose descriptions have no "Group:" prefix.
     */
    BACKGROUND_SESSION_IN_USE(15),
    BACKGROUND_SESSION_DISCONNECTED(16),
    /**
     * The CONNECTION_ entries span 17 to 38, and one more, CONNECTION_NO_INTERNET_CONNECTION, sits
     * at 55 after the cookie and SOCKS entries, so value ranges do not map cleanly to prefixes.
     */
    CONNECTION_UNKNOWN(17),
    CONNECTION_BAD_URL(18),
    CONNECTION_TIMEOUT(19),
    CONNECTION_UNSUPPORTED_URL(20),
    CONNECTION_CANNOT_FIND_HOST(21),
    CONNECTION_CANNOT_CONNECT_TO_HOST(22),
    CONNECTION_NETWORK_CONNECTION_LOST(23),
    CONNECTION_DNS_LOOKUP_FAILED(24),
    CONNECTION_HTTP_TOO_MANY_REDIRECTS(25),
    CONNECTION_RESOURCE_UNAVAILABLE(26),
    CONNECTION_REDIREST_TO_NONEXISTENT_LOCATION(27),
    CONNECTION_BAD_SERVER_RESPONSE(28),
    CONNECTION_USER_CANCELED_AUTH(29),
    CONNECTION_USER_AUTH_REQUIRED(30),
    CONNECTION_ZERO_BYTE_RESOURCE(31),
    CONNECTION_CANNOT_DECODE_RAW_DATA(32),
    CONNECTION_CANNOT_DECODE_CONTENT_DATA(33),
    CONNECTION_INTERNATIONAL_ROAMING_OFF(34),
    CONNECTION_CALL_IS_ACTIVE(35),
    CONNECTION_DATA_NOT_ALLOWED(36),
    CONNECTION_REQUEST_BODY_STREAM_EXHAUSTED(37),
    CONNECTION_APP_TRANSPORT_SECURITY_REQUIRES_SECURE_CONNECTION(38),
    /**
     * The SSL_ entries span 39 to 46.
     */
    SSL_SECURE_CONNECTION_FAILED(39),
    SSL_SERVER_CERTIFICATE_BAD_DATE(40),
    SSL_SERVER_CERTIFICATE_UNTRUSTED(41),
    SSL_SERVER_CERTIFICATE_UNKNOWN_ROOT(42),
    SSL_SERVER_CERTIFICATE_NOT_YET_VALID(43),
    SSL_CLIENT_CERTIFICATE_REJECTED(44),
    SSL_CLIENT_CERTIFICATE_REQUIRED(45),
    SSL_CANNOT_LOAD_FROM_NETWORK(46),
    /**
     * The FILE_IO_ entries span 47 to 52 and use a "FileIO:" description prefix.
     */
    FILE_IO_CANNOT_CREATE_FILE(47),
    FILE_IO_CANNOT_OPEN_FILE(48),
    FILE_IO_CANNOT_CLOSE_FILE(49),
    FILE_IO_CANNOT_WRITE_FILE(50),
    FILE_IO_CANNOT_REMOVE_FILE(51),
    FILE_IO_CANNOT_MOVE_FILE(52),
    COOKIE_PARSING_ERROR(53),
    SOCKS_PROXY_ERROR(54),
    /**
     * The last entry, 55; its semicolon ends the entry list before the member functions, so a new
     * entry with value 56 goes before that semicolon.
     */
    CONNECTION_NO_INTERNET_CONNECTION(55);


    /**
     * Retrieve internal value
     *
     * @return ErrorMessage code
     */
    override fun value() = value

    /**
     * Maps each entry to fixed English text through a when with no else branch, so a new entry
     * without a branch here fails to compile; the return type is inferred as String.
     */
    override fun description() =
            when (this){
                // Descriptions are display text only; value() identifies an entry, so editing a
                // string here leaves every code number unchanged.
                DNS_HOST_NOT_FOUND -> "DNS: Host not found"
                DNS_UNKNOWN_HOST -> "DNS: Unknown host"
                HTTP_AUTHENTICATION_TYPE_NOT_SUPPORTED -> "HTTP: Authentication type not supported"
                HTTP_BAD_CREDENTIALS -> "HTTP: Bad Credentials"
                HTTP_CONNECTION_LOST -> "HTTP: Connection Lost"
                HTTP_PARSE_FAILURE -> "HTTP: Parse Failure"
                HTTP_REDIRECTION_LOOP -> "HTTP: Redirection Loop Detected"
                HTTP_BAD_URL -> "HTTP: Bad URL"
                HTTP_PROXY_CONNECTION_FAILURE -> "HTTP: Proxy Connection Failure"
                HTTP_BAD_PROXY_CREDENTIALS -> "HTTP: Bad Proxy Credentials"
                PAC_FILE_ERROR -> "PAC: File Error"
                PAC_FILE_AUTH -> "PAC: File Auth"
                HTTPS_PROXY_CONNECTION_ERROR -> "HTTPS: Proxy Connection Failure"
                HTTPS_PROXY_FAILURE -> "HTTPS: Proxy Failure Unexpected Response To Connect"
                BACKGROUND_SESSION_IN_USE -> "Background Session in use by another process"
                BACKGROUND_SESSION_DISCONNECTED -> "Background session was disconnected"
                CONNECTION_UNKNOWN -> "Connection: Unknown"
                CONNECTION_BAD_URL -> "Connection: Bad URL"
                CONNECTION_TIMEOUT -> "Connection: Timeout"
                CONNECTION_UNSUPPORTED_URL -> "Connection: Unsupported URL"
                CONNECTION_CANNOT_FIND_HOST -> "Connection: Cannot find host"
                CONNECTION_CANNOT_CONNECT_TO_HOST -> "Connection: Cannot connect to host"
                CONNECTION_NETWORK_CONNECTION_LOST -> "Connection: Network connection lost"
                CONNECTION_DNS_LOOKUP_FAILED -> "Connection: DNS lookup failed"
                CONNECTION_HTTP_TOO_MANY_REDIRECTS -> "Connection: HTTP Too many redirects"
                CONNECTION_RESOURCE_UNAVAILABLE -> "Connection: Resource Unavailable"
                CONNECTION_REDIREST_TO_NONEXISTENT_LOCATION -> "Connection: Redirect to nonexistent location"
                CONNECTION_BAD_SERVER_RESPONSE -> "Connection: Bad server response"
                CONNECTION_USER_CANCELED_AUTH -> "Connection: User canceled authentication"
                CONNECTION_USER_AUTH_REQUIRED -> "Connection: User authentication required"
                CONNECTION_ZERO_BYTE_RESOURCE -> "Connection: Zero byte resource"
                CONNECTION_CANNOT_DECODE_RAW_DATA -> "Connection: Cannot decode raw data"
                CONNECTION_CANNOT_DECODE_CONTENT_DATA -> "Connection: Cannot decode content data"
                CONNECTION_INTERNATIONAL_ROAMING_OFF -> "Connection: International roaming off"
                CONNECTION_CALL_IS_ACTIVE -> "Connection: Call is active"
                CONNECTION_DATA_NOT_ALLOWED -> "Connection: Data not allowed"
                CONNECTION_REQUEST_BODY_STREAM_EXHAUSTED -> "Connection: Request body stream exhausted"
                CONNECTION_APP_TRANSPORT_SECURITY_REQUIRES_SECURE_CONNECTION -> "Connection: App transport security requires secure connection"
                SSL_SECURE_CONNECTION_FAILED -> "SSL: Secure connection failed"
                SSL_SERVER_CERTIFICATE_BAD_DATE -> "SSL: Server certificate has bad date"
                SSL_SERVER_CERTIFICATE_UNTRUSTED -> "SSL: Server certificate untrusted"
                SSL_SERVER_CERTIFICATE_UNKNOWN_ROOT -> "SSL: Server certificate has unknown root"
                SSL_SERVER_CERTIFICATE_NOT_YET_VALID -> "SSL: Server certificate not yet valid"
                SSL_CLIENT_CERTIFICATE_REJECTED -> "SSL: Client certificate rejected"
                SSL_CLIENT_CERTIFICATE_REQUIRED -> "SSL: Client certificate required"
                SSL_CANNOT_LOAD_FROM_NETWORK -> "SSL: Cannot load from network"
                FILE_IO_CANNOT_CREATE_FILE -> "FileIO: Cannot create file"
                FILE_IO_CANNOT_OPEN_FILE -> "FileIO: Cannot open file"
                FILE_IO_CANNOT_CLOSE_FILE -> "FileIO: Cannot close file"
                FILE_IO_CANNOT_WRITE_FILE -> "FileIO: Cannot write to file"
                FILE_IO_CANNOT_REMOVE_FILE -> "FileIO: Cannot remove file"
                FILE_IO_CANNOT_MOVE_FILE -> "FileIO: Cannot move file"
                COOKIE_PARSING_ERROR -> "Cookie: Cannot parse cookie file"
                SOCKS_PROXY_ERROR -> "SOCKS proxy error"
                CONNECTION_NO_INTERNET_CONNECTION -> "Connection: Not connected to internet"
            }
    }
