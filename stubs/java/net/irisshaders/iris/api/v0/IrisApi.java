// Stand-in for Iris IrisApi: only the members this mod calls.
package net.irisshaders.iris.api.v0;

import net.irisshaders.iris.Iris;

public interface IrisApi {
    static IrisApi getInstance() {
        return Iris::isPackInUseQuick;
    }

    boolean isShaderPackInUse();
}
