// Stand-in for the Bukkit API: a loaded world; particles spawned in it are printed.
package org.bukkit;

public class World {
    public enum Environment {
        NORMAL, NETHER, THE_END
    }

    private final String name;
    private final Environment environment;

    public World(String name, Environment environment) {
        this.name = name;
        this.environment = environment;
    }

    public String getName() {
        return name;
    }

    public Environment getEnvironment() {
        return environment;
    }

    /**
     * Offsets and extra are ignored here; unlike Bukkit, no particles appear, only a printed line.
     */
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        StandInServer.print("[" + name + "] particle " + particle + " x" + count + " at " + location);
    }
}
