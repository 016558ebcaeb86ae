-- An app that uses the plug-in: it shows a video ad, then a rewarded (V4VC) ad, and prints each
-- event that it gets.
local adcolony = require "RalbeVia.ads.adColony"

local function printEvent(event)
    local fields = {}
    for key, value in pairs(event) do
        fields[#fields + 1] = key .. " = " .. tostring(value)
    end
    table.sort(fields)
    print(event.name .. ": " .. table.concat(fields, ", "))
end

adcolony.init("adcolony", "app-example", {zones = {"videoZone", "rewardZone"}, listener = printEvent})

-- A V4VC ad with both dialogs; it is shown once the video ad has finished.
local function showRewardedAd()
    adcolony.show("rewardZone", {isV4VC = true, V4VCPrePopup = true, V4VCPostPopup = true, listener = function(event)
        printEvent(event)
        if event.name == "adFinishedWithInfo" then
            print("status of videoZone: " .. adcolony.statusForZone("videoZone"))
        end
    end})
end

adcolony.show("videoZone", {listener = function(event)
    printEvent(event)
    if event.name == "adFinishedWithInfo" then
        showRewardedAd()
    end
end})
