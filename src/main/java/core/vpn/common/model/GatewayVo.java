package core.vpn.common.model;

/**
 * A VPN gateway: host, port and the alias of its certificate.
 */
public class GatewayVo {
    private String server;
    private int port;
    private String certificateAlias;

    public String getServer() {
        return server;
    }

    public int getPort() {
        return port;
    }

    public String getCertificateAlias() {
        return certificateAlias;
    }
}
