// Stand-in for the UT compliance switches: records each call.
package cn.alletia.track.inner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ComplianceSwitch {

    public static final List<boolean[]> applied = new CopyOnWriteArrayList<boolean[]>();

    public static void apply(boolean one, boolean two, boolean three) {
        applied.add(new boolean[] {one, two, three});
    }
}
