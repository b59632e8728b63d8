// Stand-in: the software 2D renderer of Processing 1.x, which setup() names in size().
// Processing core 2.2.1 has no such class; this one is its Java2D renderer under that name.
package processing.core;

public class PGraphics2D extends PGraphicsJava2D {
}
