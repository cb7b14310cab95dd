/*
 * Models the eight ways to rotate a rectangle by quarter turns and flip it, each as a 2x2 integer
 * matrix (a, b, c, d). At class initialisation the static block multiplies every constant by the
 * rotation and flip constants, then caches the products along with each constant's inverse and its
 * y-flipped conjugate, so the instance accessors only read fields. The constants are converted to
 * and from mp4parser Matrix values, and they transform dimensions, rectangles and point paths
 * about a given centre.
 */
package com.albenex.pss.manager.model;

import com.googlecode.mp4parser.util.Matrix;
import com.googlecode.mp4parser.util.MatrixUtil;

import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public enum SimpleTransformMatrix
{
	// 2x2 matrix coefficients a, b, c, d
	IDENT		(1, 0, 0, 1),
	
	ROT_90		(0, 1,-1, 0),
	ROT_180		(-1, 0, 0,-1),
	ROT_270		(0,-1, 1, 0),
	
	VFLIP		(1, 0, 0,-1),
	
	ROT_90_VFLIP(0, 1, 1, 0),
	HFLIP		(-1,0, 0, 1),
	ROT_270_VFLIP(0,-1,-1, 0),
	;

	private int a;
	private int b;
	private int c;
	private int d;

	/**
	 * Derived transforms, filled once by the static block for every constant and never changed
	 * after that.
	 */
	private SimpleTransformMatrix left;
	private SimpleTransformMatrix right;
	private SimpleTransformMatrix _180;
	private SimpleTransformMatrix hflip;
	private SimpleTransformMatrix vflip;
	private SimpleTransformMatrix inverse;
	private SimpleTransformMatrix flipycoords;

	private SimpleTransformMatrix(int a, int b, int c, int d)
	{
		this.a = a;
		this.b = b;
		this.c = c;
		this.d = d;
	}

	public SimpleTransformMatrix rotateLeft()
	{
		return left;
	}

	public SimpleTransformMatrix rotateRight()
	{
		return right;
	}

	public SimpleTransformMatrix rotate180()
	{
		return _180;
	}

	public SimpleTransformMatrix hflip()
	{
		return hflip;
	}

	public SimpleTransformMatrix vflip()
	{
		return vflip;
	}

	public SimpleTransformMatrix invert()
	{
		return inverse;
	}
	
	public SimpleTransformMatrix flipYcoords()
	{
		return flipycoords;
	}
	
	/**
	 * True for the identity and the pure rotations, which are declared before VFLIP.
	 */
	public boolean canConvertToBrowserCompatibleMp4Matrix()
	{
		// Depends on declaration order: VFLIP has ordinal 4, so only the constants at ordinals 0
		// to 3 pass.
		return ordinal() < VFLIP.ordinal();
	}
	
	/**
	 * This matrix corresponds to the screen matrix with the y flipped.
	 */
	public Matrix toMp4Matrix()
	{
		SimpleTransformMatrix m = flipYcoords();
		// The y-flipped coefficients are passed with b and c in swapped positions. The trailing
		// arguments are fixed constants, so no translation is carried.
		return new Matrix(m.a, m.c, m.b, m.d, 0, 0, 1, 0, 0);
	}


	public Dimension apply(Dimension d)
	{
		// A nonzero a marks the constants that keep the axes (IDENT, ROT_180, VFLIP, HFLIP), and
		// the same Dimension instance is returned. A quarter turn swaps the sides, so 1920x1080
		// under ROT_90 gives 1080x1920.
		if (a != 0)
		{
			return d;
		}
		else
		{
			return new Dimension(d.height,d.width);
		}
	}

	public Rectangle2D.Double apply(Rectangle2D.Double ir, double centreX, double centreY)
	{
		// Only two opposite corners are transformed. A rotation can swap which corner is smallest,
		// so the result is rebuilt with min and abs. Example: ROT_180 about (0,0) on x=1, y=2,
		// w=3, h=4 maps the corners to (-1,-2) and (-4,-6), giving x=-4, y=-6, w=3, h=4.
		double x1 = ((ir.getX() - centreX) * a) + ((ir.getY() - centreY) * b) + centreX;
		double y1 = ((ir.getX() - centreX) * c) + ((ir.getY() - centreY) * d) + centreY;
		
		double x2 = ((ir.getMaxX() - centreX) * a) + ((ir.getMaxY() - centreY) * b) + centreX;
		double y2 = ((ir.getMaxX() - centreX) * c) + ((ir.getMaxY() - centreY) * d) + centreY;
		
		return new Rectangle2D.Double(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x1-x2), Math.abs(y1-y2));
	}
	
	public Point2D.Double[] applyToPath(Point2D.Double[] path, double centreX, double centreY)
	{
		// A new array is built and the input is left unchanged. An empty path gives an empty
		// array, and a null element throws NullPointerException.
		Point2D.Double[] newPath = new Point2D.Double[path.length];
		for (int i = 0; i < path.length; i++)
		{
			Point2D.Double p = path[i];
			double x = p.x - centreX;
			double y = p.y - centreY;
			newPath[i] = new Point2D.Double((x * a) + (y * b) + centreX, (x * c) + (y * d) + centreY);
		}
		return newPath;
	}

	public static SimpleTransformMatrix fromOrdinal(int n)
	{
		try
		{
			// An out-of-range ordinal, negative ones included, falls back to IDENT instead of
			// throwing.
			return values()[n];
		} 
		catch (IndexOutOfBoundsException e)
		{
			return IDENT;
		}
	}
	
	/**
	 * Note this does not transform with y flipped
	 */
	public static SimpleTransformMatrix fromMp4Matrix(Matrix mat)
	{
		int a,b,c,d;
		// Snaps any matrix to the nearest constant by comparing |a| with |b|. Equal magnitudes
		// take the quarter-turn branch, and a zero coefficient becomes -1 because only values
		// above zero give 1.
		if (Math.abs(MatrixUtil.a(mat)) > Math.abs(MatrixUtil.b(mat)))
		{
			// rotate by 0 or 180
			a = MatrixUtil.a(mat) > 0 ? 1:-1;
			b = 0;
			c = 0;
			d = MatrixUtil.d(mat) > 0 ? 1:-1;
		}
		else
		{
			// 90 or 270
			a = 0;
			b = MatrixUtil.b(mat) > 0 ? 1:-1;
			c = MatrixUtil.c(mat) > 0 ? 1:-1;
			d = 0;
		}
		
		SimpleTransformMatrix result = fromCoefficients(a, b, c, d);
		// Every sign combination built above matches one of the eight constants; IDENT covers a
		// null lookup.
		return (result == null) ? IDENT : result;
	}
	
	private static SimpleTransformMatrix fromCoefficients(int a, int b, int c, int d)
	{
		for (SimpleTransformMatrix m : values())
		{
			// Linear scan over the eight constants; returns null when no constant has exactly
			// these coefficients.
			if (m.a == a && m.b == b && m.c == c && m.d == d)
			{
				return m;
			}
		}
		return null;
	}
	
	public static SimpleTransformMatrix mult(SimpleTransformMatrix m1,SimpleTransformMatrix m2)
	{
		// Ordinary 2x2 product m1 times m2, so on column vectors m2 acts first. Example:
		// mult(ROT_90, ROT_90) gives (-1, 0, 0, -1), which is ROT_180.
		return fromCoefficients(
				(m1.a * m2.a) + (m1.b * m2.c), 
				(m1.a * m2.b) + (m1.b * m2.d),
				(m1.c * m2.a) + (m1.d * m2.c),
				(m1.c * m2.b) + (m1.d * m2.d));
	}

	// Precompute the derived transforms of every constant
	static
	{
		for (SimpleTransformMatrix m : SimpleTransformMatrix.values())
		{
			// Pre-multiplying applies the extra step after m, so ROT_90.rotateLeft() is ROT_270
			// times ROT_90, which is IDENT.
			m.left = mult(ROT_270, m);
			m.right = mult(ROT_90, m);
			m._180 = mult(ROT_180, m);
			m.hflip = mult(HFLIP, m);
			m.vflip = mult(VFLIP, m);
			// Conjugating by VFLIP restates m for the opposite y direction. For example, ROT_90
			// becomes ROT_270_VFLIP after the inner product and ROT_270 after the outer one.
			m.flipycoords = mult(VFLIP, mult(m, VFLIP));
			for (SimpleTransformMatrix c : SimpleTransformMatrix.values())
			{
				// Enum constants are singletons, so the == test is exact. The eight matrices are
				// closed under products, so some constant satisfies it and inverse is always set.
				if (mult(c, m) == IDENT)
				{
					m.inverse = c;
					break;
				}
			}
		}
	}
}
