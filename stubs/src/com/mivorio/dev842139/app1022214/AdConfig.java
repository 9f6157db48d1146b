// Stand-in for the ad network's configuration: AdHelper loads no ad, so the size only names the
// slot the screen asks for.
package com.mivorio.dev842139.app1022214;

class AdConfig
{
	enum AdSize
	{
		CONTENT
	}
}
