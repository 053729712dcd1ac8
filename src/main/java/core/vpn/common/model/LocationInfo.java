/*
 * Holds one server location with its name, country code, host and a numeric level. Equality and
 * hashing use only the id, so two locations with the same id but different names count as one in
 * sets and in list lookups.
 */
package core.vpn.common.model;

/**
 * A server location. Two locations are equal when their ids are.
 */
public class LocationInfo {
    private String id;
    private String name;
    private String countryCode;
    private String host;
    private int level;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LocationInfo)) return false;
        String otherId = ((LocationInfo) o).id;
        // Two null ids count as equal, so locations without ids collapse into one set entry.
        return id == null ? otherId == null : id.equals(otherId);
    }

    @Override
    public int hashCode() {
        // Uses the same single field as equals, keeping equal objects in the same hash bucket; a
        // null id hashes to 0.
        return id == null ? 0 : id.hashCode();
    }
}
