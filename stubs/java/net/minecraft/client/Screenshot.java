// Stand-in for Minecraft Screenshot: only the members this mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;

public class Screenshot {
    public static void grab(final File gameDirectory, final String screenshotName, final RenderTarget buffer,
            final Consumer<Component> messageConsumer) {
        final File folder = new File(gameDirectory, "screenshots");
        folder.mkdirs();
        // A name already taken is written over here; the game numbers the date name instead.
        final File target = new File(folder, screenshotName != null ? screenshotName
                : new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss").format(new Date()) + ".png");
        try (NativeImage image = takeScreenshot(buffer)) {
            image.writeToFile(target.toPath());
            messageConsumer.accept(Component.translatable("screenshot.success", target.getName()));
        } catch (final Exception e) {
            messageConsumer.accept(Component.translatable("screenshot.failure", e.getMessage()));
        }
    }

    // The frame is not drawn here, so the picture keeps the target's size with blank pixels.
    public static NativeImage takeScreenshot(final RenderTarget framebuffer) {
        return new NativeImage(framebuffer.width, framebuffer.height, false);
    }
}
