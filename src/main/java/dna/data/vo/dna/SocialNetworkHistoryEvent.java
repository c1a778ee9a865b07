package dna.data.vo.dna;

public enum SocialNetworkHistoryEvent
{
	/** A level2 account was added to the social DNA account. */
	ADDED,
	DELETED;
}
