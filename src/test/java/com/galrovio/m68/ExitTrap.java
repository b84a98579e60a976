package com.galrovio.m68;

import java.security.Permission;
import java.util.concurrent.Semaphore;

// Traps System.exit: the status is kept; the main thread gets a SecurityException and any other
// thread stops there for good, as the process would.
class ExitTrap extends SecurityManager {
    volatile Integer status;
    /**
     * Kept so that remove restores the manager that was in place before install.
     */
    private final SecurityManager previous = System.getSecurityManager();

    static ExitTrap install() {
        ExitTrap trap = new ExitTrap();
        System.setSecurityManager(trap);
        return trap;
    }

    void remove() {
        System.setSecurityManager(previous);
    }

    /**
     * Allowing everything else means only System.exit is trapped, and setting the manager back
     * still works.
     */
    @Override public void checkPermission(Permission permission) {
    }

    @Override public void checkExit(int status) {
        this.status = status;
        if (Misc.isInMainThread()) {
            throw new SecurityException("exit " + status);
        }
        // The semaphore has no permits and nothing releases it, so this thread waits forever and
        // ignores interrupts.
        new Semaphore(0).acquireUninterruptibly();
    }
}
