/*
 * Riak conflict resolver for level-3 social DNA accounts: several siblings are merged by
 * Level3DNAMerger, one sibling is returned unchanged, and no siblings yield null.
 */
package dna.data.entities;

import com.basho.riak.client.cap.ConflictResolver;

import java.util.Collection;

public class Level3SocialDNAAccountEntityConflictResolver implements ConflictResolver<Level3SocialDNAAccountEntity>
{
    @Override
    public Level3SocialDNAAccountEntity resolve(Collection<Level3SocialDNAAccountEntity> siblings)
    {
        if(siblings.size() > 1)
    	{
    		return Level3DNAMerger.merge(siblings);
    	}
        else if(siblings.size() == 1)
    	{
    		return siblings.iterator().next();
    	}
    	else
    	{
    		return null;
    	}
    }
}
