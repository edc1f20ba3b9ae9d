/*
 * Holds a user's account data: id, password, tenant, token, domain, permit level and three flags
 * for contract, chat and push. Every field is set once by the package-private constructor and has
 * only a getter, with no setter anywhere in the class.
 */
package jp.co.obbetec.konnect;

public class User {

    private String id;
    private String password;
    private String tenantId;
    private String token;
    private boolean contractClosed;
    private boolean chatEnabled;
    private boolean pushEnabled;
    private String domainId;
    private int permitLevel;

    /**
     * Arguments map to fields in order; nothing is checked, so null strings are stored as given.
     */
    User(String id, String password, String tenantId, String token, boolean contractClosed, boolean chatEnabled, boolean pushEnabled, String domainId, int permitLevel) {
        this.id = id;
        this.password = password;
        this.tenantId = tenantId;
        this.token = token;
        this.contractClosed = contractClosed;
        this.chatEnabled = chatEnabled;
        this.pushEnabled = pushEnabled;
        this.domainId = domainId;
        this.permitLevel = permitLevel;
    }

    public String getId() {
        return id;
    }

    public String getPassword() {
        return password;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getDomainId() {
        return domainId;
    }

    public int getPermitLevel() {
        return permitLevel;
    }

    public String getToken() {
        return token;
    }

    public boolean isContractClosed() {
        return contractClosed;
    }

    public boolean isChatEnabled() {
        return chatEnabled;
    }

    public boolean isPushEnabled() {
        return pushEnabled;
    }

    @Override
    public String toString() {
        // Prints all nine fields as {name: value, ...}, in a different order from the constructor.
        return "{id: " + id + ", password: " + password + ", token: " + token + ", tenantId: " + tenantId + ", contractClosed: " + contractClosed + ", chatEnabled: " + chatEnabled + ", pushEnabled: " + pushEnabled + ", domainId: " + domainId + ", permitLevel: " + permitLevel + "}";
    }

}
