// Stand-in for Minecraft CameraType: only the members this mod calls.
package net.minecraft.client;

public enum CameraType {
    FIRST_PERSON(true),
    THIRD_PERSON_BACK(false),
    THIRD_PERSON_FRONT(false);

    private final boolean firstPerson;

    CameraType(final boolean firstPerson) { this.firstPerson = firstPerson; }

    public boolean isFirstPerson() { return firstPerson; }
}
