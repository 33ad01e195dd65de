// Stand-in for Minecraft LanguageManager: only the members this mod calls.
package net.minecraft.client.resources.language;

public class LanguageManager {
    private String currentCode;

    public LanguageManager(final String currentCode) { this.currentCode = currentCode; }

    public void setSelected(final String code) { currentCode = code; }

    public String getSelected() { return currentCode; }
}
