// Stand-in for Iris SamplerHolder: only the members this mod calls.
package net.irisshaders.iris.gl.sampler;

import java.util.function.IntSupplier;

public interface SamplerHolder {
    boolean hasSampler(String name);

    boolean addDynamicSampler(IntSupplier sampler, String... names);
}
