/*
 * Stand-in for the game client's particle group: the live particles of one render type, at most
 * particle_core's max particles per sheet. Extraction hands on the particles themselves, as the
 * renderer is not here.
 */
package net.minecraft.client.particle;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;

import me.fzzyhmstrs.particle_core.PcConfig;
import me.fzzyhmstrs.particle_core.mixins.ParticleGroupAccessor;
import net.minecraft.ReportedException;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.culling.Frustum;

public abstract class ParticleGroup<P extends Particle> implements ParticleGroupAccessor {
	private final ParticleEngine engine;
	private final Queue<Particle> particles = new ArrayDeque<>();

	protected ParticleGroup( final ParticleEngine engine ) {
		this.engine = engine;
	}

	public boolean add( final Particle particle ) {
		return particles.size() < PcConfig.INSTANCE.getImpl().getMaxParticlesPerSheet().get() && particles.add( particle );
	}

	public void tickParticles() {
		final Iterator<Particle> iterator = particles.iterator();
		while ( iterator.hasNext() ) {
			final Particle particle = iterator.next();
			callTickParticle( particle );
			if ( !particle.isAlive() ) {
				particle.getParticleLimit().ifPresent( limit -> engine.updateCount( limit, -1 ) );
				iterator.remove();
			}
		}
	}

	/** @see ParticleGroupAccessor */
	@Override
	public void callTickParticle( final Particle particle ) {
		try {
			particle.tick();
		} catch ( final RuntimeException e ) {
			throw new ReportedException( e );
		}
	}

	/** @see ParticleGroupAccessor */
	@Override
	public Queue<Particle> getParticles() {
		return particles;
	}

	public boolean isEmpty() {
		return particles.isEmpty();
	}

	public int size() {
		return particles.size();
	}

	public List<Particle> extractRenderState( final Frustum frustum, final Camera camera, final float partialTickTime ) {
		return List.copyOf( particles );
	}
}
