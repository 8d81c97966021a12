/*
 * Serves as a map key for a characteristic, built from its two UUID strings and compared by value.
 * Case counts, so the same UUID in upper and lower case gives different keys.
 */
package events;

import java.util.Objects;

/**
 * Identifies a characteristic by its service and characteristic UUIDs; equal by value, so a new
 * key finds an entry stored under another one.
 */
public final class CharacteristicKey {
    private final String serviceUuid;
    private final String characteristicUuid;

    public CharacteristicKey(String serviceUuid, String characteristicUuid) {
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CharacteristicKey)) return false;
        CharacteristicKey other = (CharacteristicKey) obj;
        // Objects.equals lets either UUID be null; two nulls match each other.
        return Objects.equals(serviceUuid, other.serviceUuid) && Objects.equals(characteristicUuid, other.characteristicUuid);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal keys land in the same hash
        // bucket, as HashMap requires.
        return Objects.hash(serviceUuid, characteristicUuid);
    }
}
