package id.raltedor.sholawatrebana;

/**
 * The name TrackDataLoader uses for a live stream's data, which StreamMetadata holds.
 */
final class TrackData extends StreamMetadata {
}
