// Stand-in for Iris ProgramSamplers: only the members this mod calls.
package net.irisshaders.iris.gl.program;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.IntSupplier;

import net.irisshaders.iris.gl.sampler.SamplerHolder;

public class ProgramSamplers {
    private static ProgramSamplers active;
    private final Map<String, IntSupplier> samplers;

    private ProgramSamplers(Map<String, IntSupplier> samplers) {
        this.samplers = Map.copyOf(samplers);
    }

    /**
     * Only marks this set active; Iris's update also binds each sampler's texture.
     */
    public void update() {
        active = this;
    }

    public static void clearActiveSamplers() {
        active = null;
    }

    public static Builder builder(Set<String> declaredSamplers) {
        return new Builder(declaredSamplers);
    }

    public static final class Builder implements SamplerHolder {
        private final Set<String> declared;
        private final Map<String, IntSupplier> samplers = new LinkedHashMap<>();

        private Builder(Set<String> declared) {
            this.declared = declared;
        }

        @Override
        public boolean hasSampler(String name) {
            // Checks the declared names; Iris asks the linked program for the uniform.
            return declared.contains(name);
        }

        @Override
        public boolean addDynamicSampler(IntSupplier sampler, String... names) {
            boolean used = false;
            for (String name : names) {
                if (!declared.contains(name)) continue;
                if (samplers.containsKey(name)) throw new IllegalStateException("Duplicate sampler: " + name);
                samplers.put(name, sampler);
                used = true;
            }
            return used;
        }

        public ProgramSamplers build() {
            return new ProgramSamplers(samplers);
        }
    }
}
