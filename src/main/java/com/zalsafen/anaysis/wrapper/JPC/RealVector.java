package com.zalsafen.anaysis.wrapper.JPC;

import java.util.Vector;

/**
 * Elements are boxed Doubles in a raw Vector, indexed from 0. Get and Set outside 0..Size()-1
 * throw from Vector.
 */
public class RealVector {

    private Vector data = new Vector();

    /**************************************************

    RealVector
    ------------------------------------------------
    Constructs an empty vector.
    **************************************************/

    public RealVector() {
    }

    /**************************************************

    RealVector
    ------------------------------------------------
    Creates a vector with n elements, each
    initialized to 0.
    **************************************************/

    public RealVector( int size ) {
        for( int i = 0; i < size; i ++ ) {
            // The int 0 is widened to 0.0.
            Append( 0 );
        }
    }

    /**************************************************

    Set
    ------------------------------------------------
    Puts a data element in the vector at index i.
    **************************************************/

    public void Set( int i, double value ) {
        // Set only replaces an existing entry and cannot grow the vector; use Append or Size(int)
        // to grow it.
        data.set( i, new Double( value ) );
    }

    /**************************************************

    Get
    ------------------------------------------------
    Obtains the data element in index i.
    **************************************************/

    public double Get( int i ) {
        return ((Double)data.get(i)).doubleValue();
    }

    /**************************************************

    Append
    ------------------------------------------------
    Appends the indicated data element to the end of
    of vector.
    **************************************************/

    public void Append( double value ) {
        data.add( new Double( value ) );
    }

    /**************************************************

    Size
    ------------------------------------------------
    The number of elements in vector.
    **************************************************/

    public int Size() {
        return data.size();
    }

    // SIDE EFFECT! CHANGES THE Vector!
    /**************************************************

    Size
    ------------------------------------------------
    Changes the number of elements in the vector to
    the specified value, by adding or removing
    entries at the end of the vector.
    **************************************************/

    public void Size( int size ) {
        // Pads with 0.0 or truncates from the end, and entries below the new size are kept.
        // Resizing from 3 to 5 appends two zeros.
        while ( Size() < size ) {
            Append( 0.0 );
        }
        while ( Size() > size ) {
            data.remove( Size()-1 );
        }
    }

    /**************************************************

    DotProduct
    ------------------------------------------------
    Computes the dot product of two vectors.
    **************************************************/

    public double DotProduct( RealVector v ) throws Exception {
        // Sizes must match exactly, with no zero padding. Two empty vectors give 0.0.
        if ( Size() != v.Size() ) {
            throw new Exception( "Cannot compute the dot product of two different-sized vectors.\n" +
                                 "Vector 1 = " + toString() + "\n" +
                                 "Vector 2 = " + v.toString() + "\n" );
        }
        double sum = 0.0;
        for( int i = 0; i < Size(); i ++ ) {
            sum += Get(i) * v.Get(i);
        }
        return sum;
    }

    /**************************************************

    Add
    ------------------------------------------------
    Adds the vector v to this vector. This vector is
    not changed -- a new summed vector is returned.
    **************************************************/

    public RealVector Add( RealVector v ) throws Exception {
        if ( Size() != v.Size() ) {
            throw new Exception( "Cannot compute the sum of two different-sized vectors.\n" +
                                 "Vector 1 = " + toString() + "\n" +
                                 "Vector 2 = " + v.toString() + "\n" );
        }
        // The sum is built in a new vector; neither this vector nor v changes.
        RealVector sum = new RealVector( Size() );
        for( int i = 0; i < Size(); i ++ ) {
            sum.Set( i, Get(i) + v.Get(i) );
        }
        return sum;
    }

    /**************************************************

    Add
    ------------------------------------------------
    Adds the scalar quantity to all the elements of
    the vector and returns the result.
    **************************************************/

    public RealVector Add( double c ) {
        RealVector v = new RealVector( Size() );
        for( int i = 0; i < Size(); i ++ ) {
            v.Set( i, Get(i) + c );
        }
        return v;
    }

    /**************************************************

    Multiply
    ------------------------------------------------
    Multiplies all the elements of the vector by
    the scalar quantity and returns the result.
    **************************************************/

    public RealVector Multiply( double c ) {
        RealVector product = new RealVector( Size() );
        for ( int i = 0; i < Size(); i ++ ) {
            product.Set( i, Get(i) * c );
        }
        return product;
    }

    /**************************************************

    Negation
    ------------------------------------------------
    Computes the negation of the vector, that is,
    a vector that adds to 0 when added to this vector.
    Actually, the negation of the vector, a(1,2,3),
    is the same as the -1 times the vector,
    b(-1,-2,-3).
    **************************************************/

    public RealVector Negation() {
        RealVector v = new RealVector( Size() );
        for ( int i = 0; i < Size(); i ++ ) {
            double value = Get(i);
            v.Set( i, -value );
        }
        return v;
    }

    /**************************************************

    Subtract
    ------------------------------------------------
    Subtracts the vector v from this vector.
    Implemented as (actually) adding to this vector
    the negation of v. The result is returned
    and this vector is not changed.
    **************************************************/

    public RealVector Subtract( RealVector v ) throws Exception {
        // This is the same check Add makes, so a mismatch is reported before a negated copy is
        // built.
        if ( Size() != v.Size() ) {
            throw new Exception( "Cannot compute the sum of two different-sized vectors.\n" +
                                 "Vector 1 = " + toString() + "\n" +
                                 "Vector 2 = " + v.toString() + "\n");
        }
        return Add( v.Negation() );
    }

    /**************************************************

    AsMatrix
    ------------------------------------------------
    Returns a matrix representation of the vector.
    Can be used to make matrix multiplications
    possible.
    **************************************************/

    public RealMatrix AsMatrix( boolean columnVector ) {
        // true gives a Size() x 1 matrix, false gives 1 x Size(). The matrix holds the values, not
        // a link to this vector.
        RealMatrix m = null;
        if ( columnVector ) {
            m = new RealMatrix( Size(), 1 );
            for( int i = 0; i < Size(); i++ ) {
                m.Set( i, 0, Get(i) );
            }
        } else {
            m = new RealMatrix( 1, Size() );
            for( int i = 0; i < Size(); i++ ) {
                m.Set( 0, i, Get(i) );
            }
        }
        return m;
    }

    /**************************************************

    clone
    ------------------------------------------------
    Creates and returns a new copy of the vector.
    **************************************************/

    public Object clone() {
        RealVector v = new RealVector();
        // Vector.clone copies the list of references. Sharing the Double objects is harmless
        // because Double is immutable and Set replaces entries rather than changing them.
        v.data = (Vector) data.clone();
        return v;
    }

    /**************************************************

    toString
    ------------------------------------------------
    Prints out a string representation of the vector.
    **************************************************/

    public String toString() {
        String s = new String();
        for( int i = 0; i < Size(); i ++ ) {
            // One element per line, unlike RealMatrix.toString, which separates entries with tabs.
            s = s + Get(i) + "\n";
        }
        return s;
    }

    /**
     * An empty vector returns true. The comparison is exact: -0.0 counts as zero, while any tiny
     * nonzero value or NaN does not.
     */
    boolean IsZeroVector() {
        for( int i = 0; i < Size(); i ++ ) {
            if ( Get(i) != 0.0 ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes every element, so Size() becomes 0.
     */
    void Clear() {
        data.clear();
    }
}
